package com.briroto.android.ui;

import android.app.Service;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * Posts the SDK's notifications from its service for as long as the service runs.
 */
public interface GNotificationProvider extends GCommon
{
    void serviceStarted(Service service, GBriroto briroto);
    void serviceStopped();
}
