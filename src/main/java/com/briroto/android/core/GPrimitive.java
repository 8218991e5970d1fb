/*
 * One interface covers every JSON-like kind, so callers check type(), isArray() or isObject()
 * before they use the accessors for that kind. Scalars are read without a key, object members by a
 * string key and array items by an int index.
 */
package com.briroto.android.core;

import java.util.Enumeration;

/**
 * JSON-like value: type 1 array, 2 object, 4 double, 8 long, 16 bool, 32 string, 64 null.
 */
public interface GPrimitive extends GCommon
{
    int type();
    boolean isArray();
    boolean isObject();
    int size();
    GPrimitive clone();
    boolean merge(GPrimitive source, boolean force);
    boolean isEqual(GCommon other);

    double getDouble();
    long getLong();
    boolean getBool();
    String getString();

    GPrimitive get(String key);
    double getDouble(String key);
    long getLong(String key);
    boolean getBool(String key);
    String getString(String key);
    Enumeration<String> getKeys();
    boolean hasKey(String key);

    GArray<GPrimitive> getArray();
    GPrimitive get(int index);
    String getString(int index);

    /**
     * The keyed put and remove(String) work on an object; the keyless put overloads and
     * remove(int) work on an array.
     */
    void put(String key, GPrimitive primitive);
    void put(String key, double value);
    void put(String key, long value);
    void put(String key, boolean value);
    void put(String key, String value);
    void remove(String key);

    void put(GPrimitive value);
    void put(long value);
    void put(String value);
    void remove(int index);
}
