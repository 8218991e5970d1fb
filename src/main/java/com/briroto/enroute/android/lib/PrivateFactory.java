/*
 * Builds the EnRoute manager and ETA planner for callers, returning each as its interface type
 * backed by this package's implementation.
 */
package com.briroto.enroute.android.lib;

import android.content.Context;

import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.HalFactory;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GEtaPlanner;

public class PrivateFactory
{
    public static GEnRouteManager createEnRouteManager(Context context) {
        // The holder wraps the application context, not the caller's context (such as an
        // activity).
        GContextHolder holder = HalFactory.createContextHolder(context.getApplicationContext());
        return new EnRouteManager(holder);
    }

    public static GEtaPlanner createEtaPlanner(GEnRouteManager enRouteManager) {
        return new EtaPlanner(enRouteManager);
    }
}
