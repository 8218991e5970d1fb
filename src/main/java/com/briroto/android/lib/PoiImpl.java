/*
 * Holds a point of interest: its id, name, label, location, address, provider id and external id.
 * The setters serve the parser and the getters serve the public interface. clone and merge copy
 * every field except the id. The clone starts with no id, and merge keeps the receiver's own id.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.GLatLng;

class PoiImpl implements GPoiPrivate {
    private String _name;
    private String label;
    private String poiId;
    private GLatLng location;
    private GAddress address;
    private String providerId;
    private String externalId;

    public PoiImpl() {}

    @Override
    public void setId(String id) {
        poiId = id;
    }

    @Override
    public void setLocation(GLatLng location) {
        this.location = location;
    }

    @Override
    public void setAddress(GAddress address) {
        this.address = address;
    }

    @Override
    public void setName(String name) {
        this._name = name;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    @Override
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * The location and address objects are shared by reference with this instance, not duplicated.
     */
    @Override
    public GPoiPrivate clone() {
        PoiImpl poi = new PoiImpl();
        poi.setLocation(location);
        poi.setAddress(address);
        poi.setName(_name);
        poi.setLabel(label);
        poi.setProviderId(providerId);
        poi.setExternalId(externalId);
        return poi;
    }

    /**
     * Overwrites each field with the source's value, nulls included, so a field that is null on
     * the source is cleared here.
     */
    @Override
    public void merge(GPoi poi) {
        location = poi.getLocation();
        address = poi.getAddress();
        _name = poi.getName();
        label = poi.getLabel();
        providerId = poi.getProviderId();
        externalId = poi.getExternalId();
    }

    @Override
    public String getId() {
        return poiId;
    }

    @Override
    public GLatLng getLocation() {
        return location;
    }

    @Override
    public GAddress getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }
}
