/*
 * Carries a remote trigger for an invite: an invite code, an ETA threshold in milliseconds,
 * initial and recurring flags, and an optional action. encode writes an event object that holds
 * the invite fields and a nested eta rule, plus an action object. decode reads the same keys back
 * and also reads a top-level id key. The no-argument constructor leaves every field at its default
 * for decode to fill.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAction;
import com.briroto.android.api.GRemoteTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

class InviteEtaTrigger implements GRemoteTrigger {
    public InviteEtaTrigger() {
    }

    public InviteEtaTrigger(String inviteCode, long etaThresholdMs, boolean initial, boolean recurring, GAction action) {
        // Each trigger built this way gets a freshly generated id, which getId returns.
        _deviceId = Platform.generateDeviceId();
        _inviteCode = inviteCode;
        _etaThresholdMs = etaThresholdMs;
        _initial = initial;
        _recurring = recurring;
        _action = action;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public String getId() {
        return _deviceId;
    }

    /**
     * This trigger has no name, ticket or time constraint and does not auto-send; these four
     * getters return fixed values.
     */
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
    public void encode(GPrimitive out, int detail) {
        GPrimitive eventPrim = CoreFactory.createPrimitive(2);
        eventPrim.put(Helpers.staticString("type"), Helpers.staticString("invite"));
        eventPrim.put(Helpers.staticString("invite_code"), _inviteCode);
        eventPrim.put(Helpers.staticString("initial"), _initial);
        eventPrim.put(Helpers.staticString("recurring"), _recurring);
        GPrimitive etaRulePrim = CoreFactory.createPrimitive(2);
        etaRulePrim.put(Helpers.staticString("type"), Helpers.staticString("eta"));
        etaRulePrim.put(Helpers.staticString("eta_threshold_ms"), _etaThresholdMs);
        eventPrim.put(Helpers.staticString("rule"), etaRulePrim);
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
        // Keys are read only from objects that are present. Without event, the invite fields keep
        // their prior values; without rule, the threshold keeps its prior value too.
        if (eventPrim != null) {
            _inviteCode = eventPrim.getString(Helpers.staticString("invite_code"));
            _initial = eventPrim.getBool(Helpers.staticString("initial"));
            _recurring = eventPrim.getBool(Helpers.staticString("recurring"));
            GPrimitive ruleInfo = eventPrim.get(Helpers.staticString("rule"));
            if (ruleInfo != null) {
                _etaThresholdMs = ruleInfo.getLong(Helpers.staticString("eta_threshold_ms"));
            }
        }
        GPrimitive actionPrim = in.get(Helpers.staticString("action"));
        if (actionPrim != null) {
            // A present action is decoded into a new ActionRequest that replaces the current
            // action; an absent one leaves the action as it was.
            ActionRequest actionReq = new ActionRequest();
            actionReq.decode(actionPrim);
            _action = actionReq;
        }
    }

    private String _deviceId;
    private String _inviteCode;
    private boolean _initial;
    private boolean _recurring;
    private long _etaThresholdMs;
    private GAction _action;
}
