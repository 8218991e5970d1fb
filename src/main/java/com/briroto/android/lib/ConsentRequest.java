/*
 * Sends the payload given at construction to users/self/consent; post serializes it to JSON at
 * call time, so the body reflects the payload's state then, and methodType reports 2.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class ConsentRequest extends ApiEndpoint
{
    public ConsentRequest(ApiEndpoint.RequestCallback callback, GPrimitive payload)
    {
        this.callback = callback;
        m_payload = payload;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/self/consent");
        return false;
    }
    
    @Override
    public String post()
    {
        return JsonSerializer.toString(m_payload);
    }

    @Override
    public int methodType()
    {
        return 2;
    }
    
    private GPrimitive m_payload;
}
