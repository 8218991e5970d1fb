/*
 * Each constant is a static method with no field behind it, so every call passes its literal
 * through Helpers.staticString again. The methods come in groups: ticket visibility keys and
 * location values, card object types, linked account types and one property.
 */
package com.briroto.android.api;

import com.briroto.android.hal.Helpers;

/**
 * String constants of the API: ticket visibility keys and values, card object types, linked
 * account types and properties.
 */
public class GC
{
    public static String TICKET_VISIBILITY_KEY_LOCATION()
    {
        return Helpers.staticString("location");
    }

    public static String TICKET_VISIBILITY_KEY_CONTEXT()
    {
        return Helpers.staticString("context");
    }

    public static String TICKET_VISIBILITY_LOCATION_VISIBLE()
    {
        return Helpers.staticString("visible");
    }

    public static String TICKET_VISIBILITY_LOCATION_HIDDEN()
    {
        return Helpers.staticString("hidden");
    }

    /**
     * Card object type strings; GCardObject.getType returns a String to compare them with.
     */
    public static String CARD_OBJECT_TYPE_INVITE()
    {
        return Helpers.staticString("invite");
    }

    public static String CARD_OBJECT_TYPE_POI()
    {
        return Helpers.staticString("poi");
    }

    public static String LINKED_ACCOUNT_TYPE_TWITTER()
    {
        return Helpers.staticString("twitter");
    }

    public static String LINKED_ACCOUNT_TYPE_EVERNOTE()
    {
        return Helpers.staticString("evernote");
    }

    public static String LINKED_ACCOUNT_TYPE_PAIRING()
    {
        return Helpers.staticString("pairing");
    }

    /**
     * The only property constant here; the rest are keys, values or types.
     */
    public static String LINKED_ACCOUNT_PROPERTY_INVITE_CLIENT_SEND()
    {
        return Helpers.staticString("invite_client_send");
    }
}
