/*
 * Holds one location-tracking configuration as plain fields that LocationProfileBuilder fills
 * through the setters. Defaults are profile -1, source 3, and zero or false for the rest. isEqual
 * compares every setting except the profile number. stringToEnum maps the four textual profile
 * names to their integer codes.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public class LocationProfile implements GLocationProfilePrivate
{
    /**
     * The profile number starts at -1 until setProfile is called. The other settings start at
     * fixed defaults.
     */
    public LocationProfile()
    {
        _profile = -1;
        _mode = 0;
        _source = 3;
        _distance = 0;
        _accuracy = 0;
        _frequency = 0;
        _activity = 0;
        _priority = 0;
        _autoPauseEnabled = false;
        _significantLocationChangeMonitoringEnabled = false;
    }

    // GLocationProfile
    @Override
    public int getProfile()
    {
        return _profile;
    }

    @Override
    public int getMode()
    {
        return _mode;
    }

    @Override
    public int getSource()
    {
        return _source;
    }

    @Override
    public double getDistance()
    {
        return _distance;
    }

    @Override
    public double getAccuracy()
    {
        return _accuracy;
    }

    @Override
    public int getFrequency()
    {
        return _frequency;
    }

    @Override
    public int getPriority()
    {
        return _priority;
    }

    @Override
    public int getActivity()
    {
        return _activity;
    }

    @Override
    public boolean isAutoPauseEnabled()
    {
        return _autoPauseEnabled;
    }

    @Override
    public boolean isSignificantLocationChangeMonitoringEnabled()
    {
        return _significantLocationChangeMonitoringEnabled;
    }

    @Override
    public void setProfile(int profile)
    {
        this._profile = profile;
    }

    @Override
    public void setMode(int mode)
    {
        this._mode = mode;
    }

    @Override
    public void setSource(int source)
    {
        this._source = source;
    }

    @Override
    public void setDistance(double distance)
    {
        this._distance = distance;
    }

    @Override
    public void setAccuracy(double accuracy)
    {
        this._accuracy = accuracy;
    }

    @Override
    public void setFrequency(int frequency)
    {
        this._frequency = frequency;
    }

    @Override
    public void setPriority(int priority)
    {
        this._priority = priority;
    }

    @Override
    public void setActivity(int activity)
    {
        this._activity = activity;
    }

    @Override
    public void setAutoPauseEnabled(boolean enabled)
    {
        this._autoPauseEnabled = enabled;
    }

    @Override
    public void setSignificantLocationChangeMonitoringEnabled(boolean enabled)
    {
        this._significantLocationChangeMonitoringEnabled = enabled;
    }

    @Override
    public boolean isEqual(GCommon ref)
    {
        // The unchecked cast means any other GCommon implementation throws ClassCastException. A
        // null ref throws NullPointerException when its fields are read.
        LocationProfile profile = (LocationProfile)ref;
        // _profile is left out, so two profiles with different numbers but identical settings are
        // equal. Distance and accuracy use exact double equality.
        if ((profile._mode == _mode) &&
            (profile._source == _source) &&
            (profile._distance == _distance) &&
            (profile._accuracy == _accuracy) &&
            (profile._frequency == _frequency) &&
            (profile._activity == _activity) &&
            (profile._priority == _priority) &&
            (profile._autoPauseEnabled == _autoPauseEnabled) &&
            (profile._significantLocationChangeMonitoringEnabled == _significantLocationChangeMonitoringEnabled))
        {
            return true;
        }
        return false;
    }

    /**
     * Matching is exact and case-sensitive: "viewing" gives 3, "not_viewing" 2, "foreground" 1,
     * "background" 0, and any other text gives -1. A null str throws NullPointerException.
     */
    public static int stringToEnum(String str)
    {
        if (str.equals("viewing"))
        {
            return 3;
        }
        if (str.equals("not_viewing"))
        {
            return 2;
        }
        if (str.equals("foreground"))
        {
            return 1;
        }
        if (str.equals("background"))
        {
            return 0;
        }
        return -1;
    }

    private int _profile;
    private int _mode;
    private int _source;
    private double _distance;
    private double _accuracy;
    private int _frequency;
    private int _activity;
    private int _priority;
    private boolean _autoPauseEnabled;
    private boolean _significantLocationChangeMonitoringEnabled;
}
