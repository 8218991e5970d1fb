/*
 * Builds and interprets one account-create API call. Every constructor runs init first, which
 * stores the listener, reads the API key and installs a fresh AccountCreateResponse as the
 * response handler. url() then builds the query string from whichever optional values are set, and
 * post() supplies the account data as a JSON body. While the reply is parsed,
 * AccountCreateResponse collects its top-level fields. process() then reads those fields and
 * reports to the listener exactly once. cancel() swaps in a new handler so a later attempt starts
 * from empty fields.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * The AccountCreateRequest class provides a basic account create request.
 */
class AccountCreateRequest extends ApiRequest
{
    /**
     * With no account data, url() adds no type parameter and post() has nothing to serialize.
     */
    public AccountCreateRequest(GBrirotoPrivate briroto, GAccountListener listener)
    {
        init(briroto, listener);
    }

    /**
     * The same account data provides the type query parameter and the JSON body, and it is handed
     * back to the listener when the server asks for a retry.
     */
    public AccountCreateRequest(GBrirotoPrivate briroto, GAccountListener listener, GPrimitive accountData)
    {
        init(briroto, listener);
        _accountData = accountData;
    }

    /**
     * keyId is URL-encoded in url(), while dataJson and secret are appended to the query as
     * passed.
     */
    public AccountCreateRequest(GBrirotoPrivate briroto,
                                GAccountListener listener,
                                String keyId,
                                String dataJson,
                                String secret)
    {
        init(briroto, listener);

        _keyId = keyId;
        _data = dataJson;
        _secret = secret;
    }

    @Override
    public int methodType()
    {
        // we want to post account data
        return 2;
    }

    @Override
    public boolean userAgent()
    {
        // use the user agent
        return true;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // load params
        url.append("account/create?api_key=");
        // _apiKey is always set here because each constructor calls init before any request method
        // can run.
        url.append(Helpers.urlEncode(_apiKey));

        // Each optional value is appended only when non-null, so keyId "k1" with nothing else
        // gives "account/create?api_key=<key>&key_id=k1".
        if( null != _keyId )
        {
            url.append("&key_id=");
            url.append(Helpers.urlEncode(_keyId));
        }

        if( null != _data )
        {
            url.append("&data=");
            url.append(_data);
        }

        if( null != _secret )
        {
            url.append("&secret=");
            url.append(_secret);
        }

        if( null != _accountData)
        {
            // The type comes from the account data's "type" entry, and a missing entry leaves the
            // parameter out.
            String userType = _accountData.getString(Helpers.staticString("type"));
            if (null != userType)
            {
                url.append("&type=");
                url.append(Helpers.urlEncode(userType));
            }
        }

        // complete
        return true;
    }

    @Override
    public String post()
    {
        // check if we need to reload from an existing primitive
        if (Helpers.isEmpty(_post) && (_accountData != null))
        {
            // The body is serialized once and cached in _post, so later calls return the same
            // string even if the account data changes afterwards.
            _post = JsonSerializer.toString(_accountData);
        }

        // return the api request
        return _post;
    }

    @Override
    public boolean process()
    {
        // get the response
        AccountCreateResponse createResponse = _response;

        // only a created account completes the request
        boolean created = false;

        // Success needs result "ok" plus a non-empty id and password. An "ok" reply missing either
        // one falls through to the error branches.
        if (createResponse.result.equals("ok") &&
            !Helpers.isEmpty(createResponse.accountId) &&
            !Helpers.isEmpty(createResponse.password))
        {
            _listener.accountCreated(createResponse.accountId, createResponse.password);
            created = true;
        }
        else if (createResponse.result.equals("retry"))
        {
            // retry the account create
            _listener.retryAccountCreate(_accountData);
        }
        else if (createResponse.error.equals("access_denied"))
        {
            // Every failure branch reports through failedToCreate with the same first two
            // arguments, and only the ServerError code changes with the error string. Any
            // unrecognised error gets the code in the final branch.
            _listener.failedToCreate(true, 2, new ServerError(3, createResponse.error, createResponse.errorDetail));
        }
        else if (createResponse.error.equals("invalid_argument") ||
                 createResponse.error.equals("serialization_error"))
        {
            _listener.failedToCreate(true, 2, new ServerError(2, createResponse.error, createResponse.errorDetail));
        }
        else if (createResponse.error.equals("link_failed") ||
                 createResponse.error.equals("required_argument"))
        {
            _listener.failedToCreate(true, 2, new ServerError(4, createResponse.error, createResponse.errorDetail));
        }
        else if (createResponse.error.equals("disabled"))
        {
            _listener.failedToCreate(true, 2, new ServerError(9, createResponse.error, createResponse.errorDetail));
        }
        else
        {
            _listener.failedToCreate(true, 2, new ServerError(1, createResponse.error, createResponse.errorDetail));
        }

        // Only the created branch returns true, so retry and failure replies both return false.
        return created;
    }

    @Override
    public void cancel()
    {
        // re-create response
        _response = new AccountCreateResponse();
        // process reads _response, so responseHandler must point at the same new object or parsed
        // fields would land somewhere process never sees.
        responseHandler = _response;
    }

    /**
     * Matches each primitive against the current key, stores the fields it knows and ignores other
     * keys, then returns true so parsing continues.
     */
    protected static class AccountCreateResponse extends JsonResponseHandler
    {
        public AccountCreateResponse()
        {
        }

        @Override
        public boolean primitive(int totalPathDepth, GJsonPrimitive primitive)
        {
            if (currentKey.equals("result"))
            {
                result = primitive.ownString(true);
            }
            else if (currentKey.equals("id"))
            {
                accountId = primitive.ownString(true);
            }
            else if (currentKey.equals("password"))
            {
                password = primitive.ownString(true);
            }
            else if (currentKey.equals("time"))
            {
                _time = primitive.getLong();
            }
            else if (currentKey.equals("error"))
            {
                error = primitive.ownString(true);
            }
            else if (currentKey.equals("error_detail"))
            {
                errorDetail = primitive.ownString(true);
            }

            return true;
        }

        @Override
        public boolean endObject(int totalPathDepth)
        {
            // When the top-level object closes at depth 1, the handler pops itself off the handler
            // stack; nested objects close without popping.
            if (1 == totalPathDepth)
            {
                handlerStack.popHandler();
            }

            // keep the parent handler
            return true;
        }

        /**
         * These start empty rather than null so the isEmpty checks in process work when the server
         * omits them.
         */
        public String accountId = Helpers.emptyString();
        public String password = Helpers.emptyString();
    }

    /**
     * This is shared setup for every constructor and must run before url() or process() is used.
     */
    private void init(GBrirotoPrivate briroto, GAccountListener listener)
    {
        // set up the handler
        _listener = listener;

        // save for later..
        _apiKey = briroto.getApiKey();

        // allocate our response object
        _response = new AccountCreateResponse();
        responseHandler = _response;
    }

    protected GAccountListener _listener;
    protected String           _apiKey;
    protected GPrimitive       _accountData;

    private String             _keyId;
    private String             _data;
    private String             _secret;
    /**
     * This caches the serialized body; it stays unset until post() first finds account data.
     */
    private String             _post;

    protected AccountCreateResponse _response;
}
