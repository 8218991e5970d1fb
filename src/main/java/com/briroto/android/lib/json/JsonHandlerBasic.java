/*
 * A base class whose methods all return true, so a subclass overrides only the events it needs.
 */
package com.briroto.android.lib.json;

/**
 * Receiver of the parser's events that ignores them all and keeps parsing. Depths count the
 * enclosing containers as seen from the frame the handler was pushed with: a pair and a primitive
 * get the depth of the object or array that holds them, a container the depth it opens.
 * Returning false from any callback stops the parse.
 */
public class JsonHandlerBasic
{
    public boolean startObject(int depth)
    {
        return true;
    }

    public boolean endObject(int depth)
    {
        return true;
    }

    public boolean startArray(int depth)
    {
        return true;
    }

    public boolean endArray(int depth)
    {
        return true;
    }

    public boolean startPair(int depth, String key)
    {
        return true;
    }

    public boolean endPair(int depth)
    {
        return true;
    }

    /**
     * A value's depth equals that of the container holding it; for example, the 1 in {"a":1} gets
     * depth 1 when the handler was pushed at the top level.
     */
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        return true;
    }
}
