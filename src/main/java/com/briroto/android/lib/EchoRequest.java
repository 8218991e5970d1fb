/*
 * Sends text as the URL-encoded data query parameter of users/self/echo, and process reports
 * success only when the parsed response result equals "ok".
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class EchoRequest extends ApiRequest
{
    public EchoRequest(GBrirotoPrivate briroto, String text)
    {
        m_data     = text;
        m_response = new EchoResponse();
        responseHandler   = m_response;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/self/echo?data=");
        builder.append(Helpers.urlEncode(m_data));
        return true;
    }

    @Override
    public boolean process()
    {
        return (0 == m_response.result.compareTo("ok")) ? true : false;
    }

    @Override
    public void cancel()
    {
        // Replacing the response and the handler together keeps process reading the same object
        // the handler fills, discarding any earlier result.
        m_response = new EchoResponse();
        responseHandler   = m_response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private EchoResponse m_response;
    private String       m_data;
}
