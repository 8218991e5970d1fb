/*
 * Builds a location profile by forwarding each setter to one profile object, which HalFactory
 * creates for the given profile number.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.android.hal.HalFactory;

public class LocationProfileBuilder implements GLocationProfileBuilder
{
    public LocationProfileBuilder(int profile)
    {
        // Created once here. Every setter after this changes the same object.
        _profile = HalFactory.createLocationProfile(profile);
    }

    // GLocationProfileBuilder
    @Override
    public void setMode(int mode)
    {
        _profile.setMode(mode);
    }

    @Override
    public void setSource(int source)
    {
        _profile.setSource(source);
    }

    @Override
    public void setDistance(double distance)
    {
        _profile.setDistance(distance);
    }

    @Override
    public void setAccuracy(double accuracy)
    {
        _profile.setAccuracy(accuracy);
    }

    @Override
    public void setFrequency(int frequency)
    {
        _profile.setFrequency(frequency);
    }

    @Override
    public void setPriority(int priority)
    {
        _profile.setPriority(priority);
    }

    @Override
    public void setActivity(int activity)
    {
        _profile.setActivity(activity);
    }

    @Override
    public void setAutoPauseEnabled(boolean enabled)
    {
        _profile.setAutoPauseEnabled(enabled);
    }

    @Override
    public void setSignificantLocationChangeMonitoringEnabled(boolean enabled)
    {
        _profile.setSignificantLocationChangeMonitoringEnabled(enabled);
    }

    @Override
    public GLocationProfile getLocationProfile()
    {
        // Returns the live object, not a snapshot, so setter calls made after this still change
        // what the caller holds.
        return _profile;
    }

    private GLocationProfilePrivate _profile;
}
