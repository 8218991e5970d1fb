/*
 * Confirms a pairing by id and reports the result to the pairing manager. url appends the
 * URL-encoded pairing id to the account/pairing path. process checks the parsed reply and calls
 * pairingSucceeded with the id on an ok result; otherwise it calls pairingFailed with a
 * ServerError that carries the server's error text and the pairing id.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class PairingConfirmRequest extends ApiRequest
{
    public PairingConfirmRequest(GPairingManagerPrivate pairingManager, String pairingId)
    {
        this.pairingManager = pairingManager;
        this.pairingId = pairingId;
        response = new PairingConfirmResponse();
        responseHandler = response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("account/pairing/");
        url.append(Helpers.urlEncode(pairingId));
        url.append("/confirm");
        return false;
    }

    @Override
    public boolean process()
    {
        // Every non-ok result is reported with the same generic error code; no error name is
        // handled specially.
        if (response.result.equals("ok")) {
            pairingManager.pairingSucceeded(pairingId);
            return true;
        }
        
        ServerError error = new ServerError(1, response.error, response.errorDetail, pairingId);
        pairingManager.pairingFailed(error);
        return false;
    }

    @Override
    public void cancel()
    {
        // discard response handler during cancel
        response = new PairingConfirmResponse();
        responseHandler = response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private static class PairingConfirmResponse extends JsonResponseHandler
    {
        public PairingConfirmResponse()
        {
            pairingTime = 0L;
        }
        
        /**
         * Keys are matched at any level; the time value goes into the inherited _time field.
         */
        @Override
        public boolean primitive(int level, GJsonPrimitive value)
        {
            if (currentKey.equals("result")) {
                result = value.ownString(true);
            }
            else if (currentKey.equals("time")) {
                _time = value.getLong();
            } else if (currentKey.equals("error")) {
                error = value.ownString(true);
            } else if (currentKey.equals("error_detail")) {
                errorDetail = value.ownString(true);
            }
            return true;
        }

        @Override
        public boolean endObject(int level)
        {
            // The handler pops itself once the top-level object closes.
            if (1 == level) {
                handlerStack.popHandler();
            }
            return true;
        }

        public String pairingLabel;
        public String pairedDeviceName;
        public long pairingTime;
    }

    private PairingConfirmResponse response;
    private GPairingManagerPrivate pairingManager;
    private String pairingId;
}
