/*
 * Holds a point of interest as a card object, passing all generic card-object state to a wrapped
 * CardObjectImpl. The constructor that takes a GPoi tags the type, writes a "type" entry into the
 * data and merges the POI's serialized primitive into that data. updatePoi works only once the
 * object has an id: it replaces the POI, merges the new serialized form into the local data, then
 * starts an UpdateCardObjectTask that sends that same primitive. The task uses the card found
 * through the card manager by the stored card id.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PoiCardObject implements GCardObjectPoiPrivate
{
    public PoiCardObject()
    {
        // Starting from an empty PoiImpl means getPoi() returns an object, not null, until setPoi
        // replaces it.
        _poi = new PoiImpl();
    }

    public PoiCardObject(GPoi poi)
    {
        // The type is set before the "type" entry is written, because that entry copies getType().
        _cardObject.setType(GC.CARD_OBJECT_TYPE_POI());

        GPrimitive dataPrimitive = _cardObject.getData();
        String typePrimitive = CoreFactory.createString("type");
        dataPrimitive.put(typePrimitive, _cardObject.getType());

        _poi = poi;
        GPrimitive poiPrimitive = PoiSerializer.toPrimitive(_poi, true);
        _cardObject.getData().merge(poiPrimitive, true);
    }

    @Override
    public GPoi getPoi()
    {
        return _poi;
    }

    @Override
    public void updatePoi(GPoi poi)
    {
        // Without an id, the whole update is skipped: neither the stored POI nor the data changes,
        // and no server call is made.
        if(getId() == null)
        {
            // Not added to a card yet
            return;
        }

        setPoi(poi);

        // Convert POI to a JSON primitive
        GPrimitive poiPrimitive = PoiSerializer.toPrimitive(poi, true);

        // Update the card object data with the primitive so it's current
        _cardObject.getData().merge(poiPrimitive, true);

        // Launch update object task to update this card object on server and card
        GCardPrivate card = (GCardPrivate) _cardObject.getBriroto().getCardManager().findCardByCardId(_cardObject.getCardId());
        // The request body is only the POI primitive, not the full card object data, and it is
        // already merged locally before the server replies.
        UpdateCardObjectTask task = new UpdateCardObjectTask(_cardObject.getBriroto(),
                                                             card,
                            Helpers.<GCardObjectPrivate>wrapThis(this),
                                                             poiPrimitive);
        task.start();
    }

    /**
     * This only swaps the field; unlike updatePoi, it neither touches the data primitive nor
     * contacts the server.
     */
    @Override
    public void setPoi(GPoi poi)
    {
        _poi = poi;
    }

    @Override
    public GPrimitive getData()
    {
        return _cardObject.getData();
    }

    @Override
    public String getId()
    {
        return _cardObject.getId();
    }

    @Override
    public String getType()
    {
        return _cardObject.getType();
    }

    @Override
    public String getMemberId()
    {
        return _cardObject.getMemberId();
    }

    @Override
    public String getUserId()
    {
        return _cardObject.getUserId();
    }

    @Override
    public String getCardId()
    {
        return _cardObject.getCardId();
    }

    @Override
    public void start(GBrirotoPrivate briroto, String cardId)
    {
        _cardObject.start(briroto, cardId);
    }

    @Override
    public void stop()
    {
        _cardObject.stop();
    }

    @Override
    public GBriroto getBriroto()
    {
        return _cardObject.getBriroto();
    }

    @Override
    public void setCardId(String cardId)
    {
        _cardObject.setCardId(cardId);
    }

    @Override
    public void setData(GPrimitive data)
    {
        _cardObject.setData(data);
    }

    @Override
    public void setId(String id)
    {
        _cardObject.setId(id);
    }

    @Override
    public void setType(String type)
    {
        _cardObject.setType(type);
    }

    @Override
    public void setMemberId(String id)
    {
        _cardObject.setMemberId(id);
    }

    @Override
    public void setUserId(String id)
    {
        _cardObject.setUserId(id);
    }

    /**
     * The delegate is created by its field initializer, so it exists before the constructor bodies
     * run and use it.
     */
    private GCardObjectPrivate _cardObject = new CardObjectImpl();
    private GPoi _poi;
}
