/*
 * Shared state for the JSON reply handlers driven by a GJsonHandlerStack: the most recent key, the
 * stack itself, and the envelope fields that subclasses fill.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Base of the handlers that parse a server reply. It remembers the key of the last pair; the
 * subclasses fill in the envelope fields (result at depth 1; time, error and error_detail at
 * depth 2) along with their payload.
 */
class JsonResponseHandler extends JsonHandlerBasic
{
    @Override
    public boolean startPair(int depth, String name)
    {
        // Overwritten at every pair of any depth, so it holds only the most recent key.
        currentKey = name;
        return true;
    }

    /**
     * The stack this handler was pushed on, so it can push sub-handlers and pop itself.
     */
    public void setHandlerStack(GJsonHandlerStack stack)
    {
        handlerStack = stack;
    }

    protected GJsonHandlerStack handlerStack;
    protected String currentKey;

    /**
     * result and error start empty rather than null; errorDetail stays null until a subclass sets
     * it.
     */
    public String result = Helpers.emptyString();
    public String error = Helpers.emptyString();
    public String errorDetail;
    public long _time;
}
