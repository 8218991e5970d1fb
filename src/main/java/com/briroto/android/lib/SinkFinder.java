/*
 * Answers which event sinks currently hold a given listener by walking the instance's object tree
 * once and testing each node. findSinks drives the walk and feeds every candidate into check,
 * including each ticket list through checkTickets. check appends matches to one shared vector.
 * Nothing is kept between calls, so the result reflects the listener lists at the time of the
 * walk, in the order the walk meets them.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * Finds where a listener is registered: the instance, its managers, the users with their avatars
 * and tickets, the own tickets, the groups and the cards. Each sink is listed once.
 */
class SinkFinder
{
    public static GArray<GEventSink> findSinks(GBrirotoPrivate briroto, GEventListener listener)
    {
        // Filled in walk order and returned as the GArray; check reads it to skip sinks already
        // found.
        GVector<GEventSink> sinks = new GVector<GEventSink>();
        check(sinks, briroto, listener);
        // Managers here may be null; check drops a null sink, so these calls need no test of their
        // own.
        check(sinks, briroto.getConfig(), listener);
        check(sinks, briroto.getBatteryManager(), listener);
        check(sinks, briroto.getLocationManager(), listener);
        check(sinks, briroto.getNetworkManager(), listener);
        check(sinks, briroto.getHandoffManager(), listener);
        check(sinks, briroto.getConsentManager(), listener);
        check(sinks, briroto.getPairingManager(), listener);
        check(sinks, briroto.getNotificationCenter(), listener);
        check(sinks, briroto.getMessageCenter(), listener);

        GUserManager userManager = briroto.getUserManager();
        // Tested because its users are read; the user list itself is used without a null test.
        if (null != userManager)
        {
            GArray<GUser> users = userManager.getUsers();
            for (int i = 0, count = users.length(); i < count; ++i)
            {
                GUser user = users.at(i);
                check(sinks, user, listener);
                // Avatar and tickets are sinks apart from the user; a null avatar or ticket list
                // is skipped.
                check(sinks, user.getAvatar(), listener);
                checkTickets(sinks, user.getTickets(), listener);
            }
        }

        GHistoryManager history = briroto.getHistoryManager();
        if (null != history)
        {
            // History tickets can be the same objects as user tickets; check's contains test lists
            // such a ticket once.
            checkTickets(sinks, history.getTickets(), listener);
        }

        GGroupManager groupManager = briroto.getGroupManager();
        if (null != groupManager)
        {
            check(sinks, groupManager, listener);
            GArray<GGroup> groups = groupManager.getGroups();
            for (int i = 0, count = groups.length(); i < count; ++i)
            {
                GGroup group = groups.at(i);
                // Only groups and cards whose implementation is a sink are tested, hence the
                // instanceof before each cast.
                if (group instanceof GEventSink)
                {
                    check(sinks, (GEventSink)group, listener);
                }
            }
        }

        GCardManager cardManager = briroto.getCardManager();
        if (null != cardManager)
        {
            check(sinks, cardManager, listener);
            GArray<GCard> cards = cardManager.getCards();
            for (int i = 0, count = cards.length(); i < count; ++i)
            {
                GCard card = cards.at(i);
                if (card instanceof GEventSink)
                {
                    check(sinks, (GEventSink)card, listener);
                }
            }
        }
        check(sinks, briroto.getPoiManager(), listener);

        return sinks;
    }

    private static void checkTickets(GVector<GEventSink> sinks, GArray<GTicket> tickets, GEventListener listener)
    {
        if (null == tickets)
        {
            return;
        }
        for (int i = 0, count = tickets.length(); i < count; ++i)
        {
            check(sinks, tickets.at(i), listener);
        }
    }

    private static void check(GVector<GEventSink> sinks, GEventSink sink, GEventListener listener)
    {
        // Null or already listed means no scan, e.g. a ticket reached through a user and again
        // through history.
        if ((null == sink) || sinks.contains(sink))
        {
            return;
        }
        GArray<GEventListener> listeners = sink.getListeners();
        for (int i = 0, count = listeners.length(); i < count; ++i)
        {
            // Compared with the given listener's equals, so that listener must not be null; an
            // equal listener matches too.
            if (listener.equals(listeners.at(i)))
            {
                // Stops at the first match, so a listener registered twice still adds the sink
                // once.
                sinks.addElement(sink);
                return;
            }
        }
    }
}
