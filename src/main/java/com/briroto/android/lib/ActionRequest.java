/*
 * Holds the fields of an HTTP-style action (type, URL, method, headers and JSON body) behind the
 * GActionPrivate getters and setters, and converts them to and from a GPrimitive. encode writes
 * each field under a fixed key and decode reads the same keys back, so the two must change
 * together whenever a key is renamed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ActionRequest implements GActionPrivate {
    private String _type;
    private String _url;
    private GPrimitive _headers;
    private String _method;
    private GPrimitive _json;

    /**
     * Leaves every field null; decode or the setters are expected to fill them.
     */
    public ActionRequest() {}

    public ActionRequest(String type, String url, GPrimitive headers, String method, GPrimitive json) {
        _type = type;
        _url = url;
        _headers = headers;
        _method = method;
        _json = json;
    }

    @Override
    public String getType() {
        return _type;
    }

    @Override
    public String getUrl() {
        return _url;
    }

    @Override
    public GPrimitive getHeaders() {
        return _headers;
    }

    @Override
    public String getMethod() {
        return _method;
    }

    @Override
    public GPrimitive getJson() {
        return _json;
    }

    @Override
    public void setType(String type) {
        _type = type;
    }

    @Override
    public void setUrl(String url) {
        _url = url;
    }

    @Override
    public void setHeaders(GPrimitive headers) {
        _headers = headers;
    }

    @Override
    public void setMethod(String method) {
        _method = method;
    }

    @Override
    public void setJson(GPrimitive json) {
        _json = json;
    }

    @Override
    public void encode(GPrimitive output, int flags) {
        output.put(Helpers.staticString("type"), _type);
        output.put(Helpers.staticString("url"), _url);
        output.put(Helpers.staticString("method"), _method);
        // A missing headers object is replaced with a new empty primitive and kept in the field,
        // so the encoded output always carries a "headers" entry and later getHeaders calls return
        // that same object instead of null.
        if (_headers == null) {
            _headers = CoreFactory.createPrimitive(2);
        }
        output.put(Helpers.staticString("headers"), _headers);
        // Same rule as for headers: an absent body becomes a stored empty primitive, so "json" is
        // always present in the output.
        if (_json == null) {
            _json = CoreFactory.createPrimitive(2);
        }
        output.put(Helpers.staticString("json"), _json);
    }

    @Override
    public void decode(GPrimitive input) {
        _type = input.getString(Helpers.staticString("type"));
        _url = input.getString(Helpers.staticString("url"));
        // headers and json are read as nested primitives, not strings; if the input lacks them,
        // the next encode replaces a null field with an empty primitive.
        _headers = input.get(Helpers.staticString("headers"));
        _method = input.getString(Helpers.staticString("method"));
        _json = input.get(Helpers.staticString("json"));
    }
}
