/*
 * A JSON reply handler that keeps only the envelope fields of a reply and ignores everything else.
 * It stays on the handler stack until the top-level object ends.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Reads only the envelope of a reply: result at depth 1; time, error and error_detail at depth 2.
 */
class EchoResponse extends JsonResponseHandler
{
    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        // Values deeper than depth 2 are ignored, so nested data never overwrites the envelope
        // fields.
        if (1 == depth)
        {
            if ("result".equals(currentKey))
            {
                result = value.ownString(true);
            }
        }
        else if (2 == depth)
        {
            if ("time".equals(currentKey))
            {
                _time = value.getLong();
            }
            else if ("error".equals(currentKey))
            {
                error = value.ownString(true);
            }
            else if ("error_detail".equals(currentKey))
            {
                errorDetail = value.ownString(false);
            }
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (1 == depth)
        {
            // Popping at the end of the top-level object hands parsing back to the handler below
            // it.
            handlerStack.popHandler();
        }
        return true;
    }
}
