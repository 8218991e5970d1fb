/*
 * Turns an organization's configuration primitive into typed settings. The constructor first sets
 * a default for every setting. It then overrides settings from optional sections: apps,
 * agent_flow, phases, sessions, devices, routing, voip, cards and pickup. Most keys are applied
 * only when present, so a missing key keeps its default. A null config yields the defaults alone.
 * The getters return the stored values unchanged. The primitive passed in is kept and returned as
 * is by asPrimitive.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GPhaseConfig;

import java.util.Enumeration;

/**
 * @hidden
 */
@SuppressWarnings("JavadocReference")
class OrgConfig implements GOrgConfig
{
    /**
     * The config may be null. Every default is assigned before the null check so that the getters
     * have values either way.
     */
    public OrgConfig(GPrimitive config)
    {
        // Set primitive immediately.
        _primitive = config;

        // Immediately set some defaults.
        _confirmDuration = true;
        // 60 * 60000 = 3600000 ms, one hour, used unless agent_flow supplies default_duration.
        _defaultDuration = 60 * 60000;
        _autoExtend = true;
        _shareSpeed = true;
        _phasesEnabled = false;
        _phaseConfigMap = new GHashtable<String, GPhaseConfig>();
        _completionPhases = new GVector<String>();
        _sessionModeEnabled = false;
        _keepLocationAlive = false;
        // 6 * 60000 = 360000 ms, six minutes, replaced only by the sessions stop_duration key.
        _stopDuration = 6 * 60000;
        // 60000 ms between ETA queries unless the routing section sets eta_update_interval.
        _etaQueryPeriod = 60000;
        // Both session limits stay at -1 unless the sessions section supplies
        // active_session_timeout or minimum_duration.
        _activeSessionTimeout = -1;
        _minimumSessionDuration = -1;
        _devicesEnabled = false;
        // Sessions start in manual control mode; control_mode in the sessions section can replace
        // it.
        _controlMode = EnRouteConstants.SESSION_CONTROL_MODE_MANUAL();
        _routingEnabled = true;
        // Stays null unless a routing section is present with enabled true.
        _routingProfile = null;
        // Both radii default to 100, overridden by xoa_radius and base_radius respectively.
        _xoaRadius = 100;
        _xoaTaskComplete = false;
        _baseGeofenceRadius = 100;
        _autoRefreshEnabled = false;
        // 30000 ms, used only if auto refresh is switched on and auto_refresh_period is absent.
        _autoRefreshPeriod = 30000;
        _autoFinishEnabled = false;
        _autoFinishDuration = 0;
        // The three phase names default to the PRE, ARRIVED and COMPLETED constants. Keys in the
        // phases section can rename each one on its own.
        _initialPhase = EnRouteConstants.PHASE_PROPERTY_PRE();
        _arrivalPhase = EnRouteConstants.PHASE_PROPERTY_ARRIVED();
        _finalPhase = EnRouteConstants.PHASE_PROPERTY_COMPLETED();
        _advancedXoaProfile = null;
        _voipEnabled = false;
        _voipProfile = null;
        _pickupsEnabled = false;
        _cardsEnabled = false;

        // If data is null, just return
        if (config == null)
            return;

        // grab the branding id, if present
        GPrimitive apps = config.get(StringLookup.str("apps"));
        // The branding id is set only when apps holds branding_id; otherwise it stays null.
        if ((apps != null) && (apps.hasKey(StringLookup.str("branding_id"))))
            _brandingId = apps.getString(StringLookup.str("branding_id"));

        // Process the agent flow, if exists.
        GPrimitive agentFlow = config.get(StringLookup.str("agent_flow"));
        // Each agent_flow key is checked on its own, so a partial section overrides only the
        // settings it names.
        if (agentFlow != null)
        {
            if (agentFlow.hasKey(StringLookup.str("keep_location_alive")))
                _keepLocationAlive = agentFlow.getBool(StringLookup.str("keep_location_alive"));
            if (agentFlow.hasKey(StringLookup.str("confirm_duration")))
                _confirmDuration = agentFlow.getBool(StringLookup.str("confirm_duration"));
            if (agentFlow.hasKey(StringLookup.str("default_duration")))
                _defaultDuration = agentFlow.getLong(StringLookup.str("default_duration"));
            if (agentFlow.hasKey(StringLookup.str("auto_extend")))
                _autoExtend = agentFlow.getBool(StringLookup.str("auto_extend"));
            if (agentFlow.hasKey(StringLookup.str("auto_refresh")))
                _autoRefreshEnabled = agentFlow.getBool(StringLookup.str("auto_refresh"));
            if (agentFlow.hasKey(StringLookup.str("auto_refresh_period")))
                _autoRefreshPeriod = agentFlow.getLong(StringLookup.str("auto_refresh_period"));
            if (agentFlow.hasKey(StringLookup.str("share_speed")))
                _shareSpeed = agentFlow.getBool(StringLookup.str("share_speed"));
            if (agentFlow.hasKey(StringLookup.str("xoa_radius")))
                _xoaRadius = agentFlow.getLong(StringLookup.str("xoa_radius"));
            if (agentFlow.hasKey(StringLookup.str("xoa_task_complete")))
                _xoaTaskComplete = agentFlow.getBool(StringLookup.str("xoa_task_complete"));
            if (agentFlow.hasKey(StringLookup.str("base_radius")))
                _baseGeofenceRadius = agentFlow.getLong(StringLookup.str("base_radius"));
            // Kept as the raw primitive; it is not parsed here.
            if (agentFlow.hasKey(StringLookup.str("xoa_advanced_profile")))
                _advancedXoaProfile = agentFlow.get(StringLookup.str("xoa_advanced_profile"));
        }

        // Process phases if present.
        GPrimitive phases = config.get(StringLookup.str("phases"));
        if (phases != null)
        {
            if (phases.hasKey(StringLookup.str("enabled")))
                _phasesEnabled = phases.getBool(StringLookup.str("enabled"));
            // Each key under types becomes a PhaseConfig stored under that key. A key repeated by
            // the enumeration would simply replace the earlier entry in the table.
            if (phases.hasKey(StringLookup.str("types")))
            {
                GPrimitive phaseTypes = phases.get(StringLookup.str("types"));
                Enumeration<String> keys = phaseTypes.getKeys();
                while (keys.hasMoreElements())
                {
                    String key = keys.nextElement();
                    GPrimitive phaseData = phaseTypes.get(key);
                    _phaseConfigMap.put(key, new PhaseConfig(phaseData));
                }
            }
            if (phases.hasKey(StringLookup.str("completion_options")))
            {
                // Each array element is read as a string and appended in array order, after any
                // names already held, which start empty.
                GPrimitive completionTypes = phases.get(StringLookup.str("completion_options"));
                for (GPrimitive type : completionTypes.getArray())
                    _completionPhases.addElement(type.getString());
            }
            if (phases.hasKey(StringLookup.str("auto_finish")))
                _autoFinishEnabled = phases.getBool(StringLookup.str("auto_finish"));
            if (phases.hasKey(StringLookup.str("auto_finish_duration")))
                _autoFinishDuration = phases.getLong(StringLookup.str("auto_finish_duration"));
            if (phases.hasKey(StringLookup.str("initial")))
                _initialPhase = phases.getString(StringLookup.str("initial"));
            if (phases.hasKey(StringLookup.str("arrival")))
                _arrivalPhase = phases.getString(StringLookup.str("arrival"));
            if (phases.hasKey(StringLookup.str("final")))
                _finalPhase = phases.getString(StringLookup.str("final"));
        }

        // Process sessions if present.
        GPrimitive sessions = config.get(StringLookup.str("sessions"));
        if (sessions != null)
        {
            if (sessions.hasKey(StringLookup.str("enabled")))
                _sessionModeEnabled = sessions.getBool(StringLookup.str("enabled"));
            if (sessions.hasKey(StringLookup.str("stop_duration")))
                _stopDuration = sessions.getLong(StringLookup.str("stop_duration"));
            if (sessions.hasKey(StringLookup.str("active_session_timeout")))
                _activeSessionTimeout = sessions.getLong(StringLookup.str("active_session_timeout"));
            if (sessions.hasKey(StringLookup.str("control_mode")))
                _controlMode = sessions.getString(StringLookup.str("control_mode"));
            if (sessions.hasKey(StringLookup.str("minimum_duration")))
                _minimumSessionDuration = sessions.getLong(StringLookup.str("minimum_duration"));
        }

        // Process devices if present.
        GPrimitive devices = config.get(StringLookup.str("devices"));
        if ((devices != null) && (devices.hasKey(StringLookup.str("enabled"))))
            _devicesEnabled = devices.getBool(StringLookup.str("enabled"));

        // Process routing if present.
        GPrimitive routing = config.get(StringLookup.str("routing"));
        if (routing != null)
        {
            // Once a routing section exists, enabled is read without a presence check and replaces
            // the default true. The profile is fetched only when that value is true, so a disabled
            // section leaves _routingProfile null. ETA interval handling does not depend on
            // enabled.
            _routingEnabled = routing.getBool(StringLookup.str("enabled"));
            if (_routingEnabled)
                _routingProfile = routing.get(StringLookup.str("profile"));
            if (routing.hasKey(StringLookup.str("eta_update_interval")))
                _etaQueryPeriod = routing.getLong(StringLookup.str("eta_update_interval"));
        }

        // Process VoIP if present.
        GPrimitive voip = config.get(StringLookup.str("voip"));
        if (voip != null)
        {
            // The whole voip section becomes the profile, but only when its enabled flag is true.
            // Otherwise the profile stays null.
            _voipEnabled = voip.getBool(StringLookup.str("enabled"));
            if (_voipEnabled)
                _voipProfile = voip;
        }

        // Process cards if present.
        GPrimitive cards = config.get(StringLookup.str("cards"));
        // As with routing, cards has no presence check on enabled once the section exists.
        if (cards != null)
            _cardsEnabled = cards.getBool(StringLookup.str("enabled"));

        // Process pickups if present.
        GPrimitive pickups = config.get(StringLookup.str("pickup"));
        // The section key is the singular pickup, and enabled is applied only when present.
        if ((pickups != null) && (pickups.hasKey(StringLookup.str("enabled"))))
            _pickupsEnabled = pickups.getBool(StringLookup.str("enabled"));
    }

    /*
     * GOrgConfig interface.
     */

    @Override
    public GPrimitive asPrimitive()
    {
        // Returns the primitive given to the constructor, which may be null.
        return _primitive;
    }

    @Override
    public String getBrandingId()
    {
        return _brandingId;
    }

    @Override
    public boolean shouldConfirmDuration()
    {
        return _confirmDuration;
    }

    @Override
    public long getDefaultDuration()
    {
        return _defaultDuration;
    }

    @Override
    public boolean shouldAutoExtend()
    {
        return _autoExtend;
    }

    @Override
    public boolean shouldShareSpeed()
    {
        return _shareSpeed;
    }

    @Override
    public boolean isPhaseSupportEnabled()
    {
        return _phasesEnabled;
    }

    @Override
    public GHashtable<String, GPhaseConfig> getPhaseConfigMap()
    {
        // Callers get the table held by this object, so changes they make are seen by later
        // callers.
        return _phaseConfigMap;
    }

    @Override
    public GArray<String> getCompletionPhases()
    {
        // Names come in the order of the completion_options array. The list is empty when that key
        // is absent.
        return _completionPhases;
    }

    @Override
    public boolean isSessionModeEnabled()
    {
        return _sessionModeEnabled;
    }

    @Override
    public boolean shouldKeepLocationAlive()
    {
        return _keepLocationAlive;
    }

    @Override
    public long getEtaQueryPeriod()
    {
        return _etaQueryPeriod;
    }

    @Override
    public long getStopDuration()
    {
        return _stopDuration;
    }

    @Override
    public long getActiveSessionTimeout()
    {
        return _activeSessionTimeout;
    }

    @Override
    public String getSessionControlMode()
    {
        return _controlMode;
    }

    @Override
    public long getMinimumSessionDuration()
    {
        return _minimumSessionDuration;
    }

    @Override
    public boolean isDeviceSupportEnabled()
    {
        return _devicesEnabled;
    }

    @Override
    public boolean isRoutingEnabled()
    {
        return _routingEnabled;
    }

    @Override
    public GPrimitive getRoutingProfile()
    {
        return _routingProfile;
    }

    @Override
    public long getBaseGeofenceRadius()
    {
        return _baseGeofenceRadius;
    }

    @Override
    public long getTaskGeofenceRadius()
    {
        // Backed by the xoa_radius key.
        return _xoaRadius;
    }

    @Override
    public GPrimitive getAdvancedXoaProfile()
    {
        return _advancedXoaProfile;
    }

    @Override
    public boolean shouldCompleteArrivedTask()
    {
        // Backed by the xoa_task_complete key.
        return _xoaTaskComplete;
    }

    @Override
    public boolean shouldAutoRefresh()
    {
        return _autoRefreshEnabled;
    }

    @Override
    public long getAutoRefreshPeriod()
    {
        return _autoRefreshPeriod;
    }

    @Override
    public boolean shouldAutoFinish()
    {
        return _autoFinishEnabled;
    }

    @Override
    public long getAutoFinishDuration()
    {
        return _autoFinishDuration;
    }

    @Override
    public String getInitialPhase()
    {
        return _initialPhase;
    }

    @Override
    public String getArrivalPhase()
    {
        return _arrivalPhase;
    }

    @Override
    public String getFinalPhase()
    {
        return _finalPhase;
    }

    @Override
    public boolean isVoipEnabled()
    {
        return _voipEnabled;
    }

    @Override
    public GPrimitive getVoipProfile()
    {
        return _voipProfile;
    }

    @Override
    public boolean isPickupEnabled()
    {
        return _pickupsEnabled;
    }

    @Override
    public boolean areCardsEnabled()
    {
        return _cardsEnabled;
    }

    /**
     * The unparsed input, kept only to hand back from asPrimitive.
     */
    private GPrimitive _primitive;
    private String _brandingId;
    private boolean _confirmDuration;
    private long _defaultDuration;
    private boolean _autoExtend;
    private boolean _shareSpeed;
    private boolean _phasesEnabled;
    private GHashtable<String, GPhaseConfig> _phaseConfigMap;
    private GVector<String> _completionPhases;
    private boolean _sessionModeEnabled;
    private boolean _keepLocationAlive;
    private long _stopDuration;
    private long _etaQueryPeriod;
    private long _activeSessionTimeout;
    private long _minimumSessionDuration;
    private boolean _devicesEnabled;
    private String _controlMode;
    private boolean _routingEnabled;
    private GPrimitive _routingProfile;
    private long _xoaRadius;
    private boolean _xoaTaskComplete;
    private long _baseGeofenceRadius;
    private boolean _autoRefreshEnabled;
    private long _autoRefreshPeriod;
    private boolean _autoFinishEnabled;
    private long _autoFinishDuration;
    private String _initialPhase;
    private String _arrivalPhase;
    private String	_finalPhase;
    private GPrimitive _advancedXoaProfile;
    private boolean _voipEnabled;
    private GPrimitive _voipProfile;
    private boolean _pickupsEnabled;
    private boolean _cardsEnabled;
}
