/*
 * Turns a ticket into query arguments, either after a fixed send URI or as a bare argument string
 * for returning to this app. Both paths run through appendTicket and appendArg, which skip empty
 * values and put separators only between arguments.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

/**
 * Builds URLs that describe a ticket, so that another app can open it or send one like it. The
 * ticket travels as query arguments: "duration" (ms), "message", "destination" ("lat,lng"),
 * "destination_name" and one "invite" per invite code. Values are URL-encoded.
 */
class UrlGenerator
{
    /**
     * It ends in '?', which appendArg reads as the start of the query, so no separator goes before
     * the first argument.
     */
    private static final String SEND_URI = "briroto://send?";

    /**
     * A send URI for the ticket, with "src" naming where it comes from.
     */
    public static String generateUri(GTicket ticket, String source)
    {
        StringBuilder sb = new StringBuilder(SEND_URI);
        appendTicket(sb, '&', ticket);
        appendArg(sb, '&', "src", source);
        return sb.toString();
    }

    /**
     * The arguments an app gets back to return to this one: "server" (the API host the codes
     * belong to), the ticket, then "screen" and "viewer" when given. Arguments are joined with the
     * separator; with encode set, the whole string is URL-encoded once more so that it can be a
     * single argument value.
     */
    public static String generateReturnUri(GBrirotoPrivate briroto, boolean encode, char separator,
                                           GTicket ticket, String screen, String viewer)
    {
        StringBuilder sb = new StringBuilder();
        // The builder starts empty, which appendArg treats like a '?', so the first argument gets
        // no separator.
        appendArg(sb, separator, "server", briroto.getBaseUrl());
        appendTicket(sb, separator, ticket);
        appendArg(sb, separator, "screen", screen);
        appendArg(sb, separator, "viewer", viewer);
        String args = sb.toString();
        // With encode set, the separators and the already encoded values are encoded again, so the
        // result unpacks in two steps.
        return encode ? Helpers.urlEncode(args) : args;
    }

    private static void appendTicket(StringBuilder sb, char separator, GTicket ticket)
    {
        appendArg(sb, separator, "duration", Helpers.toString(ticket.getDuration()));
        appendArg(sb, separator, "message", ticket.getMessage());
        GPlace destination = ticket.getDestination();
        if (null != destination)
        {
            appendArg(sb, separator, "destination",
                      String.valueOf(destination.getLatitude()) + "," + String.valueOf(destination.getLongitude()));
            appendArg(sb, separator, "destination_name", destination.getName());
        }
        GArray<GInvite> invites = ticket.getInvites();
        for (int i = 0, count = invites.length(); i < count; ++i)
        {
            // Every code is its own "invite" argument, so the name repeats.
            appendArg(sb, separator, "invite", invites.at(i).getCode());
        }
    }

    /**
     * Empty values are left out. The separator goes before every argument but the first one.
     */
    private static void appendArg(StringBuilder sb, char separator, String name, String value)
    {
        if (Helpers.isEmpty(value))
        {
            return;
        }
        // Only the last character decides: an empty builder counts as '?', and any other end gets
        // a separator.
        char last = (sb.length() > 0) ? sb.charAt(sb.length() - 1) : '?';
        if ('?' != last)
        {
            sb.append(separator);
        }
        sb.append(name);
        sb.append('=');
        sb.append(Helpers.urlEncode(value));
    }
}
