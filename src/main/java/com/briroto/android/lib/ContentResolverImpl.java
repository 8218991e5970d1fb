/*
 * Routes a URI to a registered content provider and returns what that provider loads. Providers
 * are checked in registration order, only the first match is used, and stop is passed on to every
 * provider.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

class ContentResolverImpl implements GContentResolver
{
    public GCommon load(GUri uri)
    {
        GContentProvider provider;
        int ii, length = providers.size();
        for (ii=0; ii<length; ++ii)
        {
            provider = providers.elementAt(ii);
            if (provider.isMatches(uri))
            {
                // If the matching provider's load throws, the exception goes to Debug.ex and the
                // loop breaks, so null is returned and no later matching provider is tried.
                try
                {
                    return provider.load(uri);
                }
                catch (Exception ex)
                {
                    Debug.ex(ex, false);
                }
                break;
            }
        }
        return null;
    }

    public void stop()
    {
        // Stop any providers.
        int ii, length = providers.size();
        for (ii=0; ii<length; ++ii)
        {
            providers.elementAt(ii).stop();
        }
    }

    /**
     * The resolver itself never claims a URI.
     */
    public boolean isMatches(GUri uri) { return false; }

    public void registerProvider(GContentProvider provider)
    {
        // Store for using later
        providers.addElement(provider);
    }

    private GVector<GContentProvider> providers = new GVector<GContentProvider>();
}
