/*
 * Carries a server error as a type code, an error string, details and an optional extra object,
 * each returned unchanged by its getter.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;

class ServerError implements GServerError {
    /**
     * The extra parameter stays null when this constructor is used.
     */
    public ServerError(int type, String error, String detail) {
        _type = type;
        _error = error;
        _details = detail;
    }

    public ServerError(int type, String error, String detail, Object extra) {
        _type = type;
        _error = error;
        _details = detail;
        _extraParam = extra;
    }

    @Override
    public int getType() {
        return _type;
    }

    @Override
    public String getError() {
        return _error;
    }

    @Override
    public Object getExtraParam() {
        return _extraParam;
    }

    @Override
    public String getErrorDetails() {
        return _details;
    }

    private int _type;
    private String _error;
    private String _details;
    private Object _extraParam;
}
