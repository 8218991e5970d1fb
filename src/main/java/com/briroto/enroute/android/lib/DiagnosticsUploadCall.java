/*
 * Sends the given diagnostic items to the diagnostics upload endpoint, then reports completion to
 * the listener with null in both arguments. The reply body is never read, so callers learn only
 * that the upload finished.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

/**
 * Uploads collected diagnostic items.
 */
class DiagnosticsUploadCall extends ApiCall {
    public DiagnosticsUploadCall(GPrimitive items, GApiCallListener listener) {
        _items = items;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("diagnostics/upload");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        // The items go in unchanged as one value under a single key, so the body's shape inside
        // that key is whatever the caller passed in.
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(StringLookup.str("items"), _items);
        return data;
    }

    @Override
    public void process(GPrimitive body) {
        _listener.complete(null, null);
    }

    private GPrimitive _items;
}
