/*
 * Builds the request that creates a point of interest for the current user. The path is users/<own
 * id>/pois and the body is the POI serialized to JSON.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.lib.json.JsonSerializer;

class PoiCreateRequest extends ApiEndpoint {
    private GBriroto _briroto;
    private GPoiPrivate _poi;

    public PoiCreateRequest(GBriroto briroto, RequestCallback callback, GPoi poi) {
        _briroto = briroto;
        this.callback = callback;
        _poi = (GPoiPrivate)poi;
    }

    public GPoiPrivate getPoi() {
        return _poi;
    }

    @Override
    public boolean url(StringBuilder sb) {
        // The current user's id is looked up on each call rather than stored at construction.
        String selfId = _briroto.getUserManager().getSelf().getId();
        sb.append("users/");
        sb.append(selfId);
        sb.append("/pois");
        return false;
    }

    @Override
    public String post() {
        // Nulls are not written, so the body carries only the fields that are set.
        return JsonSerializer.toString(PoiSerializer.toPrimitive(_poi, false));
    }

    @Override
    public int methodType() {
        return 2;
    }
}
