/*
 * Carries a remote geo trigger for an invite: a circular region built from a center and a radius,
 * initial and recurring flags, and an optional action, with getTransition always returning 1.
 * encode writes an event object with the invite fields and a geo_circle rule, plus an action
 * object. decode reads the same layout back and rebuilds the region from it. The no-argument
 * constructor leaves the region null until decode finds a center.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAction;
import com.briroto.android.api.GRemoteGeoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

class InviteGeoTrigger implements GRemoteGeoTrigger {
    public InviteGeoTrigger() {
    }

    public InviteGeoTrigger(String inviteCode, GLatLng center, double radius, boolean initial, boolean recurring, GAction action) {
        // Each trigger built this way gets a freshly generated id. center must not be null,
        // because its coordinates are read here.
        _deviceId = Platform.generateDeviceId();
        _inviteCode = inviteCode;
        _region = CoreFactory.createRegion(center.getLatitude(), center.getLongitude(), radius, null);
        _initial = initial;
        _recurring = recurring;
        _action = action;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public String getId() {
        return _deviceId;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getInviteCode() {
        return _inviteCode;
    }

    @Override
    public GTicket getTicket() {
        return null;
    }

    @Override
    public GTimeConstraint getTimeConstraint() {
        return null;
    }

    @Override
    public boolean autoSend() {
        return false;
    }

    @Override
    public GRegion getRegion() {
        return _region;
    }

    @Override
    public int getTransition() {
        return 1;
    }

    @Override
    public void encode(GPrimitive out, int detail) {
        GPrimitive eventPrim = CoreFactory.createPrimitive(2);
        eventPrim.put(Helpers.staticString("type"), Helpers.staticString("invite"));
        eventPrim.put(Helpers.staticString("invite_code"), _inviteCode);
        eventPrim.put(Helpers.staticString("initial"), _initial);
        eventPrim.put(Helpers.staticString("recurring"), _recurring);
        GPrimitive geoRulePrim = CoreFactory.createPrimitive(2);
        geoRulePrim.put(Helpers.staticString("type"), Helpers.staticString("geo_circle"));
        // With a null region, the rule holds only its type. Example: a region at lat 1.5 and lng
        // 2.5 with radius 100 gives a rule of type geo_circle, with center lat 1.5, lng 2.5 and
        // radius 100.
        if (_region != null) {
            GPrimitive centerPrim = CoreFactory.createPrimitive(2);
            centerPrim.put(Helpers.staticString("lat"), _region.getLatitude());
            centerPrim.put(Helpers.staticString("lng"), _region.getLongitude());
            geoRulePrim.put(Helpers.staticString("center"), centerPrim);
            geoRulePrim.put(Helpers.staticString("radius"), _region.getRadius());
        }
        eventPrim.put(Helpers.staticString("rule"), geoRulePrim);
        out.put(Helpers.staticString("event"), eventPrim);
        // The action key is always written, as an empty object when no action is set.
        GPrimitive actionPrim = CoreFactory.createPrimitive(2);
        if (_action != null) {
            _action.encode(actionPrim, 0);
        }
        out.put(Helpers.staticString("action"), actionPrim);
    }

    @Override
    public void decode(GPrimitive in) {
        _deviceId = in.getString(Helpers.staticString("id"));
        GPrimitive eventPrim = in.get(Helpers.staticString("event"));
        // A missing event, rule or action object leaves the matching fields as they were.
        if (eventPrim != null) {
            _inviteCode = eventPrim.getString(Helpers.staticString("invite_code"));
            _initial = eventPrim.getBool(Helpers.staticString("initial"));
            _recurring = eventPrim.getBool(Helpers.staticString("recurring"));
            GPrimitive ruleInfo = eventPrim.get(Helpers.staticString("rule"));
            if (ruleInfo != null) {
                // The region is rebuilt only when the "rule" holds a "center" object; otherwise
                // it keeps its current value.
                GPrimitive centerInfo = ruleInfo.get(Helpers.staticString("center"));
                if (centerInfo != null) {
                    _region = CoreFactory.createRegion(centerInfo.getDouble(Helpers.staticString("lat")), centerInfo.getDouble(Helpers.staticString("lng")), ruleInfo.getLong(Helpers.staticString("radius")), null);
                }
            }
        }
        GPrimitive actionPrim = in.get(Helpers.staticString("action"));
        if (actionPrim != null) {
            // A present action is decoded into a new ActionRequest that replaces the current one.
            ActionRequest actionReq = new ActionRequest();
            actionReq.decode(actionPrim);
            _action = actionReq;
        }
    }

    private String _deviceId;
    private String _inviteCode;
    private GRegion _region;
    private boolean _initial;
    private boolean _recurring;
    private GAction _action;
}
