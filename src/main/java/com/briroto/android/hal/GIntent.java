/*
 * InvocationAgent casts each GIntent it receives to AndroidIntent, so intents given to it must
 * come from HalFactory.createIntent. When no package is set, the data URI set here is what
 * InvocationAgent uses to check for or install an app.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * An intent to another app, built up field by field. Null and empty values leave a field unset.
 */
public interface GIntent extends GCommon
{
    void setAction(String action);
    void setPackage(String packageName);
    void setClassName(String className);
    void setType(String type);
    void setData(String uri);
    void setFlags(int flags);
    void putExtra(String name, String value);
    void putExtra(String name, int value);
    void putExtra(String name, long value);
    void putExtra(String name, float value);
    void putExtra(String name, double value);
    void putExtra(String name, boolean value);
}
