/*
 * Getters and setters for the five persisted parts of a trigger action: type, target url, HTTP
 * method, a headers primitive and a JSON body primitive. Headers and body are held as GPrimitive
 * values, not strings.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAction;
import com.briroto.android.core.GPrimitive;

/**
 * A trigger's server action, persisted as {type, url, method, headers, json}.
 */
public interface GActionPrivate extends GAction
{
    String getType();
    String getUrl();
    GPrimitive getHeaders();
    String getMethod();
    GPrimitive getJson();

    void setType(String type);
    void setUrl(String url);
    void setHeaders(GPrimitive headers);
    void setMethod(String method);
    void setJson(GPrimitive json);
}
