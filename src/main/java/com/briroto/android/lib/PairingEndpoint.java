/*
 * Requests a pairing code from "account/pairing" with the API key in the query and parses the flat
 * JSON reply with PairingResponse. On success, process writes the code and expiry into the
 * caller's output primitive and reports to the pairing manager. On failure, it builds a
 * ServerError and reports it to both the pairing manager and the account listener. The pairing
 * manager and the API key are read once, in the constructor.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class PairingEndpoint extends ApiRequest {
    public PairingEndpoint(GBrirotoPrivate briroto, GAccountListener accountListener, GPrimitive output) {
        _pairingManager = (GPairingManagerPrivate)briroto.getPairingManager();
        _accountListener = accountListener;
        _apiKey = briroto.getApiKey();
        _response = new PairingResponse();
        responseHandler = _response;
        _output = output;
    }

    @Override
    public boolean url(StringBuilder output) {
        output.append("account/pairing?api_key=");
        // The key is URL-encoded because it goes into the query string; the method returns true
        // because a query is always present.
        output.append(Helpers.urlEncode(_apiKey));
        return true;
    }

    /**
     * The output primitive is written only on success; on failure it is left untouched and false
     * is returned.
     */
    public boolean process() {
        if (_response.result.equals("ok")) {
            _output.put(Helpers.staticString("code"), _response.code);
            _output.put(Helpers.staticString("expires"), _response.expires);
            _pairingManager.getCodeSucceeded(_response.code);
            return true;
        }
        // The error strings come from the reply's "error" and "error_detail" keys and stay null
        // when the reply lacked them.
        ServerError error = new ServerError(
            1, 
            _response.error, 
            _response.errorDetail);
        _pairingManager.getCodeFailed(error);

        _accountListener.failedToCreate(true, 2, error);
        return false;
    }

    @Override
    public void cancel() {
        // A fresh handler drops partially parsed fields, so a later attempt does not reuse them.
        _response = new PairingResponse();
        responseHandler = _response;
    }

    private static class PairingResponse extends JsonResponseHandler {
        public String type;
        public String code;
        public long expires;

        public PairingResponse() {
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value) {
            // Keys are matched at any depth, so a nested key with one of these names overwrites
            // the top-level value.
            if (currentKey.equals("result")) {
                result = value.ownString(true);
            }
            else if (currentKey.equals("type")) {
                type = value.ownString(true);
            }
            else if (currentKey.equals("code")) {
                code = value.ownString(true);
            }
            else if (currentKey.equals("expires")) {
                expires = value.getLong();
            }
            else if (currentKey.equals("time")) {
                _time = value.getLong();
            }
            else if (currentKey.equals("error")) {
                error = value.ownString(true);
            }
            else if (currentKey.equals("error_detail")) {
                errorDetail = value.ownString(true);
            }
            return true;
        }

        @Override
        public boolean endObject(int depth) {
            // Closing the top-level object pops this handler from the shared stack; ends of nested
            // objects are ignored.
            if (1 == depth) {
                handlerStack.popHandler();
            }
            return true;
        }
    }

    @Override
    public int methodType() {
        return 1;
    }

    private GAccountListener _accountListener;
    private GPairingManagerPrivate _pairingManager;
    private String _apiKey;
    private PairingResponse _response;
    private GPrimitive _output;
}
