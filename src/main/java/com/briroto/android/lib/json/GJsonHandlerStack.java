/*
 * Lets handlers replace the one that receives parser events, for nested values that another
 * handler should read.
 */
package com.briroto.android.lib.json;

/**
 * The stack of handlers that receive the parser's events; only the top one is called.
 */
public interface GJsonHandlerStack
{
    /**
     * Pushes a handler that sees the same depths as the current top handler.
     */
    void pushHandler(JsonHandlerBasic handler);

    /**
     * Pushes a handler for which the container being parsed now has the given depth.
     */
    void pushHandler(JsonHandlerBasic handler, int depth);

    void popHandler();
}
