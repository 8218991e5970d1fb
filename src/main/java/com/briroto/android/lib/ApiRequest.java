/*
 * Default implementation of GApiEndpoint in which every hook returns a neutral value: no path, no
 * body, method 0, no user agent, always retry and shouldAdd 0. A subclass therefore overrides only
 * what it needs. Parsed state lives in responseHandler, which getHandler binds to the caller's
 * handler stack and which process(), getError and getErrorDetail read. A subclass must set it
 * before the request runs.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Base of the server calls. A subclass writes its path in url(), may give a body, a method and
 * the user-agent flag, sets responseHandler to the handler that parses the reply, and acts on it
 * in process().
 */
class ApiRequest implements GApiEndpoint
{
    /**
     * The call's full URL: scheme (https when SSL is enabled), the bare host of baseUrl, the API
     * root (StaticConfig.BASE_URL_SUFFIX) and the endpoint's path and query.
     */
    public static String buildUrl(boolean sslEnabled, String baseUrl, GApiEndpoint endpoint)
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append(sslEnabled ? StaticConfig.HTTPS() : StaticConfig.HTTP());
        sb.append(baseUrl);
        sb.append(StaticConfig.BASE_URL_SUFFIX());
        // The boolean that url() returns is ignored here; only the text it appends matters.
        endpoint.url(sb);
        return sb.toString();
    }

    @Override
    public boolean url(StringBuilder output)
    {
        return false;
    }

    @Override
    public String post()
    {
        return null;
    }

    @Override
    public int methodType()
    {
        return 0;
    }

    @Override
    public boolean userAgent()
    {
        return false;
    }

    @Override
    public JsonHandlerBasic getHandler(GJsonHandlerStack stack)
    {
        // The stack is attached on every call, so the handler pushes and pops on whichever stack
        // is parsing now.
        responseHandler.setHandlerStack(stack);
        return responseHandler;
    }

    @Override
    public boolean process()
    {
        // A responseHandler left null by a subclass throws here, and also in getHandler, getError
        // and getErrorDetail.
        return responseHandler.result.equals("ok");
    }

    @Override
    public void cancel()
    {
    }

    /**
     * Failed calls are retried, with the job's back-off, until they go through.
     */
    @Override
    public boolean shouldRetry(boolean isRetry, int failures)
    {
        return true;
    }

    @Override
    public int shouldAdd(GApiEndpoint pending)
    {
        return 0;
    }

    @Override
    public String getError()
    {
        return responseHandler.error;
    }

    @Override
    public String getErrorDetail()
    {
        return responseHandler.errorDetail;
    }

    protected JsonResponseHandler responseHandler;
}
