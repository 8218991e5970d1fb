/*
 * Sends a JSON body to users/self/triggers: the constructor keeps the callback and data, url
 * supplies the path, and post serializes the stored data on each call.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CreateTriggersEndpoint extends ApiEndpoint
{
    public CreateTriggersEndpoint(ApiEndpoint.RequestCallback callback, GPrimitive data)
    {
        this.callback = callback;
        payload = data;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        // users/self/triggers
        builder.append("users/self/triggers");
        // No query parameters are added, so this returns false, as TicketsEndpoint.url does in
        // that case.
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        // Encode data and send.
        return JsonSerializer.toString(payload);
    }

    private GPrimitive payload;
}
