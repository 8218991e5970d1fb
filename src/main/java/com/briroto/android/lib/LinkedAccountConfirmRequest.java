/*
 * Confirms a linked account by posting a caller-supplied JSON payload and reports the outcome to
 * the event sink. url builds the path from the URL-encoded id plus the platform locale and region,
 * and post serializes the payload. process then turns the parsed EchoResponse into either a
 * success event carrying the payload or a failure event carrying a ServerError.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

class LinkedAccountConfirmRequest extends ApiRequest
{
    public LinkedAccountConfirmRequest(GBrirotoPrivate briroto, GEventSink _eventSink, String _postId, GPrimitive _data)
    {
        this._briroto = briroto;
        this.eventSink = _eventSink;
        this.linkedAccountId = _postId;
        this.payload = _data;
        this.response = new EchoResponse();
        this.responseHandler = response;
    }

    @Override
 	public boolean url(StringBuilder url) 
 	{
        url.append("users/self/linked_accounts/");
        url.append(Helpers.urlEncode(linkedAccountId));
        url.append("/confirm");
        url.append("?locale=");
        url.append(Platform.getLanguage());
        url.append("&region=");
        url.append(Platform.getRegion());

        return true;
    }

    @Override
    public String post()
    {
        // The body is cached so that repeated post calls return the same string; an empty result
        // does not count as cached and is serialized again.
        if (!Helpers.isEmpty(cachedBody)) {
            return cachedBody;
        }
        
        cachedBody = JsonSerializer.toString(payload);

        return cachedBody;
    }
    
    @Override
    public boolean process()
    {
        if (response.result.equals("ok")) {
            eventSink.eventsOccurred(_briroto, 20, 1, payload);
            return true;
        }
        
        // Only invalid_argument gets its own error code; every other server error uses the generic
        // one, and both are sent as the same event with the payload attached.
        if (response.error.equals("invalid_argument")) {
            ServerError error = new ServerError(2, response.error, response.errorDetail, payload);
            eventSink.eventsOccurred(_briroto, 20, 2, error);
        } else {
            ServerError error = new ServerError(1, response.error, response.errorDetail, payload);
            eventSink.eventsOccurred(_briroto, 20, 2, error);
        }

        return false;
    }

    @Override
    public void cancel()
    {
        // discard response handler during cancel
        response = new EchoResponse();
        responseHandler = response;
    }
    
    @Override
    public int methodType()
    {
        return 2;
    }
    
    protected String cachedBody;
    protected String linkedAccountId;

    protected EchoResponse response;
    protected GBrirotoPrivate _briroto;
    protected GPrimitive payload;
    protected GEventSink eventSink;
}
