package com.briroto.android.api;

import android.content.Context;

import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.LocationPlace;

/**
 * The SDK's entry point: creates an instance for a server and application key, and the tickets,
 * invites, places and triggers that are passed to it.
 */
public class BrirotoFactory
{
    public static GBriroto createBriroto(Context context, String baseUrl, String apiKey)
    {
        return LibFactory.createBriroto(HalFactory.createContextHolder(context), baseUrl, apiKey, null);
    }

    /**
     * A new ticket of the user's own, to be sent through GBriroto.sendTicket.
     */
    public static GTicket createTicket(long duration, String message, GPlace destination)
    {
        return LibFactory.createTicket(duration, message, destination);
    }

    /**
     * Type 0 detects the type from the address; null when the address fits no type.
     */
    public static GInvite createInvite(int type, String name, String address)
    {
        return LibFactory.createInvite(type, name, address);
    }

    public static GInvite createInvite(int type, String subtype, String name, String address)
    {
        return LibFactory.createInvite(type, subtype, name, address);
    }

    public static GPlace createPlace(double latitude, double longitude, String name)
    {
        return new LocationPlace(latitude, longitude, name);
    }

    public static GGeoTrigger createGeoTrigger(String name, boolean autoSend, GTicket ticket, GLatLng center, double radius, int transition)
    {
        return LibFactory.createGeoTrigger(name, autoSend, ticket, center, radius, transition);
    }
}
