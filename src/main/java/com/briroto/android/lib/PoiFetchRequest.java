/*
 * Builds the request that fetches one point of interest of the current user, at the path
 * users/<own id>/pois/<poi id>.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;

class PoiFetchRequest extends ApiEndpoint {
    private GBriroto _briroto;
    private GPoiPrivate _poi;

    public PoiFetchRequest(GBriroto briroto, RequestCallback callback, GPoi poi) {
        _briroto = briroto;
        this.callback = callback;
        _poi = (GPoiPrivate)poi;
    }

    @Override
    public boolean url(StringBuilder sb) {
        String selfId = _briroto.getUserManager().getSelf().getId();
        sb.append("users/");
        sb.append(selfId);
        sb.append("/pois/");
        // The POI must already have an id, because the id forms the last path segment.
        sb.append(_poi.getId());
        return false;
    }

    @Override
    public int methodType() {
        return 1;
    }
}
