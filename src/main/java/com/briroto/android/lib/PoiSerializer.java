/*
 * Converts points of interest to and from the keyed primitive values that are serialized to JSON.
 * toPrimitive writes the id as a number. It writes every other field only when that field is set,
 * or as a shared null marker when writeNulls is true. fromPrimitive reads the same keys back into
 * a GPoiPrivate. Only keys that are present change the POI, and a key holding the wrong type
 * clears its field.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PoiSerializer {
    public static GPrimitive toPrimitive(GPoi poi, boolean writeNulls) {
        // A single marker value that is reused for every null field written in this call.
        GPrimitive nullValue = CoreFactory.createPrimitive(64);
        GPrimitive result = new Primitive(2);

        if (poi.getId() != null) {
            // Unlike the other fields, the id is stored as a number converted from the string id,
            // so a POI's id must be numeric text.
            result.put(Helpers.staticString("id"), Helpers.toLong(poi.getId()));
        }

        GLatLng location = poi.getLocation();
        if (location != null) {
            // The location is nested as its own keyed value with lat and lng entries.
            GPrimitive primitive = new Primitive(2);
            primitive.put(Helpers.staticString("lat"), location.getLatitude());
            primitive.put(Helpers.staticString("lng"), location.getLongitude());
            result.put(Helpers.staticString("location"), primitive);
        } else if (writeNulls) {
            result.put(Helpers.staticString("location"), nullValue);
        }

        GAddress address = poi.getAddress();
        if (address != null) {
            // The address is nested as its own keyed value with six string entries, in the same
            // key names fromPrimitive reads.
            GPrimitive primitive = new Primitive(2);
            primitive.put(Helpers.staticString("line_1"), address.getLine1());
            primitive.put(Helpers.staticString("line_2"), address.getLine2());
            primitive.put(Helpers.staticString("city"), address.getCity());
            primitive.put(Helpers.staticString("state"), address.getState());
            primitive.put(Helpers.staticString("zip"), address.getZip());
            primitive.put(Helpers.staticString("country"), address.getCountry());
            result.put(Helpers.staticString("address"), primitive);
        } else if (writeNulls) {
            result.put(Helpers.staticString("address"), nullValue);
        }

        String name = poi.getName();
        if (name != null) {
            result.put(Helpers.staticString("name"), name);
        } else if (writeNulls) {
            result.put(Helpers.staticString("name"), nullValue);
        }

        String label = poi.getLabel();
        if (label != null) {
            result.put(Helpers.staticString("label"), label);
        } else if (writeNulls) {
            result.put(Helpers.staticString("label"), nullValue);
        }

        String providerId = poi.getProviderId();
        if (providerId != null) {
            result.put(Helpers.staticString("provider_id"), providerId);
        } else if (writeNulls) {
            result.put(Helpers.staticString("provider_id"), nullValue);
        }

        String externalId = poi.getExternalId();
        if (externalId != null) {
            result.put(Helpers.staticString("external_id"), externalId);
        } else if (writeNulls) {
            result.put(Helpers.staticString("external_id"), nullValue);
        }

        return result;
    }

    /**
     * A null primitive leaves the POI untouched. The cast requires the POI to be a GPoiPrivate.
     * For example, the input {"name": 5} sets the name to null and leaves the label, location and
     * every other field as they were.
     */
    public static void fromPrimitive(GPoi poi, GPrimitive primitive) {
        if (primitive == null) {
            return;
        }

        GPrimitive value;
        GPoiPrivate privatePoi = (GPoiPrivate)poi;

        if (primitive.hasKey(Helpers.staticString("id"))) {
            value = primitive.get(Helpers.staticString("id"));
            // The id is taken from a string, or from a number as toPrimitive writes it; any other
            // type clears it.
            if (32 == value.type()) {
                privatePoi.setId(value.getString());
            } else if (8 == value.type()) {
                privatePoi.setId(String.valueOf(value.getLong()));
            } else {
                privatePoi.setId(null);
            }
        }

        if (primitive.hasKey(Helpers.staticString("location"))) {
            value = primitive.get(Helpers.staticString("location"));
            // Only a value of type code 2 is read as a nested value with lat and lng entries. Any
            // other type clears the location.
            if (2 == value.type()) {
                double lat = value.getDouble(Helpers.staticString("lat"));
                double lng = value.getDouble(Helpers.staticString("lng"));
                privatePoi.setLocation(new LatLngImpl(lat, lng));
            } else {
                privatePoi.setLocation(null);
            }
        }

        if (primitive.hasKey(Helpers.staticString("address"))) {
            value = primitive.get(Helpers.staticString("address"));
            // A value of type code 2 gives an address built from six string lookups. Any other
            // type clears the address.
            if (2 == value.type()) {
                String line_1 = value.getString(Helpers.staticString("line_1"));
                String line_2 = value.getString(Helpers.staticString("line_2"));
                String city = value.getString(Helpers.staticString("city"));
                String state = value.getString(Helpers.staticString("state"));
                String zip = value.getString(Helpers.staticString("zip"));
                String country = value.getString(Helpers.staticString("country"));
                privatePoi.setAddress(new AddressImpl(line_1, line_2, city, state, zip, country));
            } else {
                privatePoi.setAddress(null);
            }
        }

        // The name, the label, provider_id and external_id all follow one rule: a string value of
        // type code 32 is kept, and any other type clears the field.
        if (primitive.hasKey(Helpers.staticString("name"))) {
            value = primitive.get(Helpers.staticString("name"));
            if (32 == value.type()) {
                privatePoi.setName(value.getString());
            } else {
                privatePoi.setName(null);
            }
        }

        if (primitive.hasKey(Helpers.staticString("label"))) {
            value = primitive.get(Helpers.staticString("label"));
            if (32 == value.type()) {
                privatePoi.setLabel(value.getString());
            } else {
                privatePoi.setLabel(null);
            }
        }

        if (primitive.hasKey(Helpers.staticString("provider_id"))) {
            value = primitive.get(Helpers.staticString("provider_id"));
            if (32 == value.type()) {
                privatePoi.setProviderId(value.getString());
            } else {
                privatePoi.setProviderId(null);
            }
        }

        if (primitive.hasKey(Helpers.staticString("external_id"))) {
            value = primitive.get(Helpers.staticString("external_id"));
            if (32 == value.type()) {
                privatePoi.setExternalId(value.getString());
            } else {
                privatePoi.setExternalId(null);
            }
        }
    }
}
