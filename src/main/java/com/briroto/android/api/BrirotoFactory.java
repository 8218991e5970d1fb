/*
 * Static constructors for the SDK's objects. All but createPlace forward their arguments
 * unchanged, in the same order, to the LibFactory method of the same name; createPlace builds a
 * LocationPlace directly. createBriroto is the only one that takes a Context, and it wraps it with
 * HalFactory.createContextHolder first.
 */
package com.briroto.android.api;

import android.content.Context;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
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
        // The trailing null is the fourth LibFactory argument; the Context never reaches
        // LibFactory unwrapped.
        return LibFactory.createBriroto(HalFactory.createContextHolder(context), baseUrl, apiKey, null);
    }

    /**
     * A new ticket of the user's own, to be sent through GBriroto.sendTicket.
     */
    public static GTicket createTicket(long duration, String message, GPlace destination)
    {
        // SdkExample passes 15 * 60 * 1000 as the duration, with a message and a place from
        // createPlace.
        return LibFactory.createTicket(duration, message, destination);
    }

    /**
     * Type 0 detects the type from the address; null when the address fits no type.
     */
    public static GInvite createInvite(int type, String name, String address)
    {
        return LibFactory.createInvite(type, name, address);
    }

    /**
     * Same as the three-argument form with a subtype string added, forwarded to LibFactory's
     * four-argument overload.
     */
    public static GInvite createInvite(int type, String subtype, String name, String address)
    {
        return LibFactory.createInvite(type, subtype, name, address);
    }

    public static GPlace createPlace(double latitude, double longitude, String name)
    {
        // Latitude, longitude and name go to LocationPlace's constructor in that order.
        return new LocationPlace(latitude, longitude, name);
    }

    /**
     * A card of the type, not yet created: pass it to GCardManager.createCard.
     */
    public static GCard createCard(String typeId, String name)
    {
        return LibFactory.createCard(typeId, name);
    }

    /**
     * A ticket to share (GCard.startSharing) or to ask for (GCard.startRequesting) on a card.
     */
    public static GCardTicket createCardTicket(GTicket ticket)
    {
        // Wraps an existing GTicket; the card methods take the wrapper, not the ticket.
        return LibFactory.createCardTicket(ticket);
    }

    public static GCardInvite createCardInvite(GInvite invite)
    {
        // As createCardTicket, for an invite to pass to GCard.sendCardInvite.
        return LibFactory.createCardInvite(invite);
    }

    /**
     * A place to add to a card (GCard.addObject).
     */
    public static GCardObject createCardObject(GPoi poi)
    {
        return LibFactory.createCardObject(poi);
    }

    /**
     * All six arguments pass through unchanged; the result exposes them through getRegion and
     * getTransition.
     */
    public static GGeoTrigger createGeoTrigger(String name, boolean autoSend, GTicket ticket, GLatLng center, double radius, int transition)
    {
        return LibFactory.createGeoTrigger(name, autoSend, ticket, center, radius, transition);
    }

    /**
     * Fires once at the given time (ms, the instance's clock).
     */
    public static GChronoTrigger createChronoTrigger(String name, boolean autoSend, GTicket ticket, long time)
    {
        return LibFactory.createChronoTrigger(name, autoSend, ticket, time);
    }

    /**
     * A trigger that the server runs for an invite's ticket (GTriggersManager.addRemoteTrigger):
     * the action is done when the ticket enters the circle.
     */
    public static GRemoteGeoTrigger createInviteGeoTrigger(String inviteCode, GLatLng center, double radius, boolean initial, boolean recurring, GAction action)
    {
        return LibFactory.createInviteGeoTrigger(inviteCode, center, radius, initial, recurring, action);
    }

    /**
     * As createInviteGeoTrigger, done when the ticket's ETA falls below the threshold.
     */
    public static GRemoteTrigger createInviteEtaTrigger(String inviteCode, long etaThresholdMs, boolean initial, boolean recurring, GAction action)
    {
        // Takes the same invite code, flags and action as createInviteGeoTrigger, with a threshold
        // in place of a circle.
        return LibFactory.createInviteEtaTrigger(inviteCode, etaThresholdMs, initial, recurring, action);
    }

    /**
     * A remote trigger's action: an HTTP request (method, url, headers, JSON body) of the given type.
     */
    public static GAction createAction(String type, String url, GPrimitive headers, String method, GPrimitive json)
    {
        // The argument order is type, url, headers, method, json, so method comes after headers.
        return LibFactory.createAction(type, url, headers, method, json);
    }
}
