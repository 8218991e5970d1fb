/*
 * Base for requests about one linked account. The constructor captures the account, its type and
 * an optional JSON packet, post() serializes that packet on first use, and a LinkedAccountResponse
 * collects the reply. The parser drives startPair, primitive and endObject. When the "account" key
 * opens at depth 2, a PrimitiveHandler is pushed to build that object, and when the outer object
 * ends its result is kept in account. Subclasses read status, detail and account once the reply is
 * parsed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Base of the requests about one linked account. The packet is posted as JSON; the reply's
 * "account" object is read whole.
 */
abstract class LinkedAccountRequest extends ApiRequest
{
    public LinkedAccountRequest(GBrirotoPrivate briroto, GLinkedAccountPrivate linkedAccount, GPrimitive packet, boolean userAgent)
    {
        _briroto = briroto;
        this.linkedAccount = linkedAccount;
        this.packet = packet;
        type = linkedAccount.getType();
        _userAgent = userAgent;
        // response and responseHandler must be the same object, so the fields subclasses read are
        // the ones the parser fills; cancel() resets both together for the same reason.
        response = new LinkedAccountResponse();
        responseHandler = response;
    }

    /**
     * Serialized once; no packet, no body.
     */
    @Override
    public String post()
    {
        // The cached string is returned on every later call; a null packet leaves _post null each
        // time, so the request never has a body.
        if ((null == _post) && (null != packet))
        {
            _post = JsonSerializer.toString(packet);
        }
        return _post;
    }

    @Override
    public boolean userAgent()
    {
        return _userAgent;
    }

    @Override
    public void cancel()
    {
        response = new LinkedAccountResponse();
        responseHandler = response;
    }

    /**
     * "result" at depth 1 (as status); "time", "error", "error_detail" (as detail) and the
     * "account" object at depth 2.
     */
    protected static class LinkedAccountResponse extends JsonResponseHandler
    {
        @Override
        public boolean startPair(int depth, String name)
        {
            // The base handler sees every pair first. The account handler is pushed only for the
            // key at depth 2, so an "account" key nested deeper is not captured here.
            super.startPair(depth, name);
            if ((2 == depth) && name.equals("account"))
            {
                _accountHandler = new JsonSerializer.PrimitiveHandler(handlerStack, depth);
                handlerStack.pushHandler(_accountHandler);
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            if (1 == depth)
            {
                if (currentKey.equals("result"))
                {
                    result = value.ownString(true);
                    status = result;
                }
            }
            else if (2 == depth)
            {
                if (currentKey.equals("time"))
                {
                    _time = value.getLong();
                }
                else if (currentKey.equals("error"))
                {
                    error = value.ownString(true);
                }
                else if (currentKey.equals("error_detail"))
                {
                    errorDetail = value.ownString(true);
                    detail = errorDetail;
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Depth 1 closing is the end of the reply's outer object, and by then the account
            // handler, if one was pushed, has built its primitive.
            if (1 == depth)
            {
                if (null != _accountHandler)
                {
                    account = _accountHandler.getPrimitive();
                }
                handlerStack.popHandler();
            }
            return true;
        }

        public String status = Helpers.emptyString();
        public String detail;
        public GPrimitive account;
        private JsonSerializer.PrimitiveHandler _accountHandler;
    }

    protected GBrirotoPrivate _briroto;
    protected GLinkedAccountPrivate linkedAccount;
    protected GPrimitive packet;
    protected String type;
    protected LinkedAccountResponse response;
    private boolean _userAgent;
    private String _post;
}
