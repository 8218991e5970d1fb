/*
 * Holds one phase type's settings, read from its primitive in the constructor. Defaults are
 * visible true, clearEta false, picker off and empty metadata. Each key overrides its default only
 * when present, and a null config keeps every default.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GPhaseConfig;

/**
 * @hidden
 */
@SuppressWarnings("JavadocReference")
class PhaseConfig implements GPhaseConfig
{
    public PhaseConfig(GPrimitive config)
    {
        // Set defaults.
        _visible = true;
        _clearEta = false;
        _enabledInFlow = false;
        _metadata = new GVector<GPrimitive>();

        // If data exists, then process.
        if (config != null)
        {
            if (config.hasKey(StringLookup.str("visible")))
                _visible = config.getBool(StringLookup.str("visible"));
            if (config.hasKey(StringLookup.str("clear_eta")))
                _clearEta = config.getBool(StringLookup.str("clear_eta"));
            // The picker_enabled key feeds enabledInFlow.
            if (config.hasKey(StringLookup.str("picker_enabled")))
                _enabledInFlow = config.getBool(StringLookup.str("picker_enabled"));
            GPrimitive meta = config.get(StringLookup.str("metadata"));
            // A metadata array replaces the empty vector. Without one, getMetadata returns an
            // empty list rather than null.
            if (meta != null)
                _metadata = meta.getArray();
        }
    }

    /*
     * GPhaseConfig interface.
     */

    @Override
    public boolean isVisible()
    {
        return _visible;
    }

    @Override
    public boolean shouldClearEta()
    {
        return _clearEta;
    }

    @Override
    public boolean enabledInFlow()
    {
        return _enabledInFlow;
    }

    @Override
    public GArray<GPrimitive> getMetadata()
    {
        return _metadata;
    }

    private boolean _visible;
    private boolean _clearEta;
    private boolean _enabledInFlow;
    /**
     * Either the empty default vector or the array from the metadata key.
     */
    private GArray<GPrimitive> _metadata;
}
