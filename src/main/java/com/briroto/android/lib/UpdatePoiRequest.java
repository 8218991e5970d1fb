/*
 * Describes the server call that updates one POI of the current user. url() builds "users/<own
 * user id>/pois/<POI id>", post() sends the updated POI converted to JSON, and methodType()
 * reports 3.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.lib.json.JsonSerializer;

class UpdatePoiRequest extends ApiEndpoint
{
    public UpdatePoiRequest(GBriroto briroto, ApiEndpoint.RequestCallback cb, GPoi poi, GPoi updatedPoi)
    {
        _briroto = briroto;
        callback = cb;
        _poi = (GPoiPrivate) poi;
        _updatedPoi = (GPoiPrivate) updatedPoi;
    }

    ////////////////////////////////////////////////////////////////////////////
    // ApiEndpoint implementation.
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean url(StringBuilder builder)
    {
        String id = _briroto.getUserManager().getSelf().getId();
        builder.append("users/");
        builder.append(id);
        builder.append("/pois/");
        // The path uses the original POI's id, not updatedPoi's, so the request targets the POI
        // being edited.
        builder.append(_poi.getId());
        return false;
    }

    @Override
    public String post()
    {
        return JsonSerializer.toString(PoiSerializer.toPrimitive(_updatedPoi, true));
    }

    @Override
    public int methodType()
    {
        return 3;
    }

    private GBriroto     _briroto;
    private GPoiPrivate   _poi;
    private GPoiPrivate   _updatedPoi;
}
