/*
 * Central place where callers outside the package, and the engine itself, obtain concrete engine
 * objects behind their interfaces. Each call builds a new object. Most methods only construct,
 * while createTicket, createCardTicket and createCardInvite(GInvite) also fill in the new object
 * before returning it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAction;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardObject;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GPoi;
import com.briroto.android.api.GRemoteGeoTrigger;
import com.briroto.android.api.GRemoteTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.HalFactory;

/**
 * Creates the engine's objects for callers outside their package and for the engine itself.
 */
public class LibFactory
{
    public static GBriroto createBriroto(GContextHolder contextHolder, String baseUrl, String apiKey, String prefix)
    {
        return new SdkInstance(contextHolder, baseUrl, apiKey, prefix);
    }

    /**
     * Not started; the caller adds its contacts providers and starts it with an instance.
     */
    public static GContactsManager createContactsManager()
    {
        return new ContactsManagerImpl();
    }

    public static GConfigPrivate createConfig()
    {
        return new ConfigImpl();
    }

    public static GHandler createHandler()
    {
        // The handler comes from the platform layer's HalFactory.
        return HalFactory.createHandler();
    }

    public static GJobQueue createJobQueue(GHandler handler)
    {
        // Returned unstarted; ImageCacheImpl, for one, calls start on the queue it builds.
        return new ThreadedJobQueue(handler);
    }

    public static GTicket createTicket(long duration, String message, GPlace destination)
    {
        // Built the same way HistoryState builds the tickets it reads back, then filled with the
        // given duration, message and destination.
        GTicketPrivate ticket = new TicketImpl(false);
        ticket.setDuration(duration);
        ticket.setMessage(message);
        ticket.setDestination(destination);
        return ticket;
    }

    /**
     * Type 0 detects the type from the address; null when no type fits.
     */
    public static GInvite createInvite(int type, String name, String address)
    {
        return InviteImpl.createInvite(type, name, address);
    }

    /**
     * Works like the overload above but adds a subtype; InviteImpl builds both.
     */
    public static GInvite createInvite(int type, String subtype, String name, String address)
    {
        return InviteImpl.createInvite(type, subtype, name, address);
    }

    /**
     * 0 when the address fits no invite type.
     */
    public static int guessInviteType(String address)
    {
        return InviteImpl.detectAddressType(address);
    }

    public static GGeoTrigger createGeoTrigger(String name, boolean autoSend, GTicket ticket, GLatLng center, double radius, int transition)
    {
        // Each trigger and action factory passes its arguments straight to the matching
        // constructor.
        return new RegionGeoTrigger(name, autoSend, ticket, center, radius, transition);
    }

    public static GChronoTrigger createChronoTrigger(String name, boolean autoSend, GTicket ticket, long time)
    {
        return new TimedTrigger(name, autoSend, ticket, time);
    }

    public static GRemoteGeoTrigger createInviteGeoTrigger(String inviteCode, GLatLng center, double radius, boolean initial, boolean recurring, GAction action)
    {
        return new InviteGeoTrigger(inviteCode, center, radius, initial, recurring, action);
    }

    public static GRemoteTrigger createInviteEtaTrigger(String inviteCode, long etaThresholdMs, boolean initial, boolean recurring, GAction action)
    {
        return new InviteEtaTrigger(inviteCode, etaThresholdMs, initial, recurring, action);
    }

    public static GAction createAction(String type, String url, GPrimitive headers, String method, GPrimitive json)
    {
        return new ActionRequest(type, url, headers, method, json);
    }

    public static GCalendarEvent createCalendarEvent(String title, boolean isAllDay, long time, String location, GInvite inviter, GArray<GInvite> attendees)
    {
        return new CalendarEvent(title, isAllDay, time, location, inviter, attendees);
    }

    public static GUserPrivate createUser()
    {
        return new UserImpl();
    }

    public static GCardPrivate createCard()
    {
        // An empty card meant to be filled by a parser, as InviteDecodeTask does with
        // CardDataParser.parseCard.
        return new Card();
    }

    public static GCard createCard(String typeId, String name)
    {
        // Unlike createCard(), this goes through Card.create with a type id and name.
        return Card.create(typeId, name);
    }

    public static GCardTicket createCardTicket(GTicket ticket)
    {
        // The card ticket type lives in CardDataParser; the ticket is set before the object is
        // returned.
        GCardTicketPrivate cardTicket = new CardDataParser.CardTicket();
        cardTicket.setTicket(ticket);
        return cardTicket;
    }

    public static GCardInvite createCardInvite(GInvite invite)
    {
        // Builds through createCardInvite() and then sets the invite, so both overloads yield the
        // same type.
        GCardInvitePrivate cardInvite = createCardInvite();
        cardInvite.setInvite(invite);
        return cardInvite;
    }

    public static GCardObject createCardObject(GPoi poi)
    {
        // Wraps a point of interest as a card object.
        return new PoiCardObject(poi);
    }

    public static GCardMemberPrivate createCardMember()
    {
        return new CardMemberImpl();
    }

    public static GCardInvitePrivate createCardInvite()
    {
        return new CardDataParser.CardInvite();
    }

    public static GCardMemberTicketPrivate createCardMemberTicket()
    {
        return new CardMemberTicketHolder();
    }

    /**
     * A record of one calendar event, set once in the constructor and only read afterwards; the
     * attendee array is kept as the reference passed in.
     */
    private static class CalendarEvent implements GCalendarEvent
    {
        public CalendarEvent(String title, boolean isAllDay, long time, String location, GInvite inviter, GArray<GInvite> attendees)
        {
            _title = title;
            _allDay = isAllDay;
            _time = time;
            _location = location;
            _inviter = inviter;
            _attendees = attendees;
        }

        @Override
        public String getTitle()
        {
            return _title;
        }

        @Override
        public boolean isAllDay()
        {
            return _allDay;
        }

        @Override
        public long getTime()
        {
            // The time is returned exactly as it was passed in; isAllDay does not alter it.
            return _time;
        }

        @Override
        public String getLocation()
        {
            return _location;
        }

        @Override
        public GInvite getInviter()
        {
            return _inviter;
        }

        @Override
        public GArray<GInvite> getAttendees()
        {
            return _attendees;
        }

        private String _title;
        private boolean _allDay;
        private long _time;
        private String _location;
        private GInvite _inviter;
        private GArray<GInvite> _attendees;
    }
}
