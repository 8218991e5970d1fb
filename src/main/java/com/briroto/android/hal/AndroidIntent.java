/*
 * Builds an Android Intent field by field behind GIntent; callers make the set calls and then take
 * the result from getIntent(). Empty action, package, class, type or data values are ignored, so
 * any earlier value stays in place. A class name takes effect only once a package is set.
 */
package com.briroto.android.hal;

import android.content.Intent;
import android.net.Uri;

/**
 * GIntent over an android.content.Intent. The class name is resolved in the package that is set,
 * so setPackage should come first.
 */
class AndroidIntent implements GIntent
{
    private final Intent _intent = new Intent();

    public Intent getIntent()
    {
        return _intent;
    }

    @Override
    public void setAction(String action)
    {
        if (!Helpers.isEmpty(action))
        {
            _intent.setAction(action);
        }
    }

    @Override
    public void setPackage(String packageName)
    {
        if (!Helpers.isEmpty(packageName))
        {
            _intent.setPackage(packageName);
        }
    }

    @Override
    public void setClassName(String className)
    {
        // Without a package the class name is dropped rather than stored, so a later setPackage
        // does not bring it back.
        if (!Helpers.isEmpty(className) && !Helpers.isEmpty(_intent.getPackage()))
        {
            _intent.setClassName(_intent.getPackage(), className);
        }
    }

    /**
     * setData and setType each clear the other on an Intent, so both go through
     * setDataAndType.
     */
    @Override
    public void setType(String type)
    {
        if (!Helpers.isEmpty(type))
        {
            // Reads back the current data so that a setData made earlier survives; setData in turn
            // keeps the type already set, so the two calls can come in either order.
            _intent.setDataAndType(_intent.getData(), type);
        }
    }

    @Override
    public void setData(String uri)
    {
        if (!Helpers.isEmpty(uri))
        {
            _intent.setDataAndType(Uri.parse(uri), _intent.getType());
        }
    }

    @Override
    public void setFlags(int flags)
    {
        // Replaces all earlier flags rather than adding to them, so pass the full combined value
        // in one call.
        _intent.setFlags(flags);
    }

    @Override
    public void putExtra(String name, String value)
    {
        _intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, int value)
    {
        _intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, long value)
    {
        _intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, float value)
    {
        _intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, double value)
    {
        _intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, boolean value)
    {
        _intent.putExtra(name, value);
    }
}
