/*
 * Base content provider that claims a URI only when the URI's scheme equals the one a subclass
 * sets through setScheme; stop does nothing here.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

abstract class SchemeContentProvider implements GContentProvider
{
    public void stop()
    {
        // Nothing to do for base implementation.
    }

    public boolean isMatches(GUri uri)
    {
        return Helpers.safeEquals(scheme, uri.getScheme());
    }

    protected void setScheme(String newScheme)
    {
        scheme = newScheme;
    }

    private String scheme;
}
