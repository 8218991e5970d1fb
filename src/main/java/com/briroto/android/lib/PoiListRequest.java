/*
 * Builds the request that lists the current user's points of interest, at the path users/<own
 * id>/pois.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

class PoiListRequest extends ApiEndpoint {
    private GBriroto _briroto;

    public PoiListRequest(GBriroto briroto, RequestCallback callback) {
        _briroto = briroto;
        this.callback = callback;
    }

    @Override
    public boolean url(StringBuilder sb) {
        String selfId = _briroto.getUserManager().getSelf().getId();
        sb.append("users/");
        sb.append(selfId);
        sb.append("/pois");
        return false;
    }

    @Override
    public int methodType() {
        return 1;
    }
}
