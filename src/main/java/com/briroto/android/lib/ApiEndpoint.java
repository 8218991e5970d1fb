/*
 * Routes a parsed server reply to a RequestCallback. The constructor installs an EndpointResponse
 * as the inherited responseHandler, so getHandler hands it to the JSON parser. As parse events
 * arrive, it captures the top-level body and page as primitives, reads result, and then pulls
 * time, error and error_detail out of the body. process() picks onSuccess or onFailure by whether
 * result is "ok". cancel() swaps in a fresh handler before reporting failure.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * A server call whose reply goes to a callback as primitives: the "body" on success (with the
 * top-level "page", if any), or the body's "error" on failure. Subclasses give only the path,
 * method and body, and set callback.
 */
class ApiEndpoint extends ApiRequest
{
    public interface RequestCallback
    {
        void onSuccess(ApiEndpoint endpoint, GPrimitive body);

        /**
         * The form the endpoint calls; page is null when the reply has none.
         */
        void onSuccess(ApiEndpoint endpoint, GPrimitive body, GPrimitive page);

        void onFailure(ApiEndpoint endpoint, String error);
    }

    public ApiEndpoint()
    {
        _response = new EndpointResponse();
        responseHandler = _response;
    }

    @Override
    public boolean process()
    {
        EndpointResponse response = _response;
        // Only the exact string "ok" counts as success. Any other result reports response.error,
        // which keeps its earlier value when the body had no error key.
        if (response.result.equals("ok"))
        {
            if (null != callback)
            {
                // Returns true even without a callback, so the caller sees success either way.
                callback.onSuccess(Helpers.wrapThis(this), response.body, response.page);
            }
            return true;
        }

        if (null != callback)
        {
            callback.onFailure(Helpers.wrapThis(this), response.error);
        }
        return false;
    }

    /**
     * The callback hears that the call failed with "cancelled".
     */
    @Override
    public void cancel()
    {
        // A new handler discards anything parsed so far, so a later process() sees none of the
        // partial reply.
        _response = new EndpointResponse();
        responseHandler = _response;
        if (null != callback)
        {
            callback.onFailure(Helpers.wrapThis(this), Helpers.staticString("cancelled"));
        }
    }

    protected RequestCallback callback;
    private EndpointResponse _response;

    /**
     * Keeps the top-level "body" and "page" values whole; the envelope fields come from the body.
     */
    private static class EndpointResponse extends JsonResponseHandler
    {
        @Override
        public boolean startPair(int depth, String name)
        {
            // Records every key, so primitive() and endPair() know which top-level field they are
            // in.
            currentKey = name;
            if ((1 == depth) && (name.equals("body") || name.equals("page")))
            {
                // For body and page, a PrimitiveHandler is pushed on the shared stack, so the
                // nested value is built into a primitive rather than seen by this handler. It is
                // read back in endPair.
                _value = new JsonSerializer.PrimitiveHandler(handlerStack, depth);
                handlerStack.pushHandler(_value);
            }
            return true;
        }

        @Override
        public boolean endPair(int depth)
        {
            if ((1 == depth) && (null != _value))
            {
                // Only body and page push a value, so any other key with a pending value must be
                // page.
                if (currentKey.equals("body"))
                {
                    body = _value.getPrimitive();
                }
                else
                {
                    page = _value.getPrimitive();
                }
                // Cleared so that the next top-level pair is not mistaken for body or page.
                _value = null;
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            if ((1 == depth) && currentKey.equals("result"))
            {
                // Only a depth-1 result is taken; a result key nested deeper is ignored.
                result = value.ownString(true);
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Runs when the depth-1 object closes, after body has been captured.
            if (1 == depth)
            {
                // The envelope fields of the body.
                if ((null != body) && body.isObject())
                {
                    _time = body.getLong(Helpers.staticString("time"));
                    // error is overwritten only when the key exists, but error_detail and _time
                    // are always assigned, whatever getString and getLong return for a missing
                    // key.
                    if (body.hasKey(Helpers.staticString("error")))
                    {
                        error = body.getString(Helpers.staticString("error"));
                    }
                    errorDetail = body.getString(Helpers.staticString("error_detail"));
                }
                handlerStack.popHandler();
            }
            return true;
        }

        /**
         * Null until a top-level body arrives. A reply without body leaves it null and skips the
         * envelope reads.
         */
        public GPrimitive body;
        public GPrimitive page;
        /**
         * Non-null only between startPair and endPair of a top-level body or page.
         */
        private JsonSerializer.PrimitiveHandler _value;
    }
}
