/*
 * Tests how contacts from a fake device provider are merged into people, how invites are matched
 * to those people, and how calendar events are read. setUp starts the client, waits for its event
 * (1, 4), then registers four rows of contact data for three contact ids. startContacts must run
 * before findPeopleForInvites, because it starts the GContactsManager over those rows and waits
 * for the full list. The calendar steps register their own rows and start a GCalendarProvider on
 * the client's handler with CalendarListener, whose lookback and duration set the window of events
 * read. tearDown stops the contacts manager only when a test has started it.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GCalendarListener;
import com.briroto.android.hal.GCalendarProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.GContactsManager;
import com.briroto.android.lib.GInvitePrivate;
import com.briroto.android.lib.GPerson;
import com.briroto.android.lib.GPersonList;
import com.briroto.android.lib.LibFactory;
import com.briroto.testing.DeviceProvider;
import com.briroto.testing.Harness;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B22: the device's contacts merged into people and matched to invites; its calendar events. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private GContactsManager _contacts;
    /**
     * Listener on the client itself; setUp waits on it before registering the contacts.
     */
    private final Harness.Recorder _events = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        _briroto.addListener(_events);
        _briroto.start();
        _events.await(1, 4);
        // Contacts 1 and 3 have names that differ only in case and spacing ("Ann Lee" and "ann
        // LEE"), and the tests expect them merged into one person with a span of 2. Contact 2 has
        // a phone and an email under one id, so it stays one person, Bob; two people are expected
        // in all.
        DeviceProvider.register(ContactsContract.AUTHORITY)
            .add("data/phones", "contact_id", 1, "display_name", "Ann Lee", "data1", "+15555550101", "data2", Phone.TYPE_MOBILE)
            .add("data/phones", "contact_id", 2, "display_name", "Bob Roe", "data1", "+15555550102", "data2", Phone.TYPE_WORK)
            .add("data/emails", "contact_id", 2, "display_name", "Bob Roe", "data1", "bob@example.com", "data2", Email.TYPE_HOME)
            .add("data/emails", "contact_id", 3, "display_name", "ann  LEE", "data1", "ann@example.com", "data2", Email.TYPE_WORK);
    }

    @After
    public void tearDown()
    {
        if (_contacts != null)
        {
            _contacts.stop();
        }
        _briroto.stop();
        _server.stop();
    }

    /** Starts the contacts manager over the device's contacts and waits for everyone in them. */
    private GArray<GPerson> startContacts()
    {
        _contacts = LibFactory.createContactsManager();
        _contacts.addProvider(HalFactory.createContactsProvider(RuntimeEnvironment.getApplication()));
        // The manager has to be started with the client before any list is asked for;
        // getPersonList(null, 0) gives everyone.
        _contacts.start(_briroto);
        GPersonList everyone = _contacts.getPersonList(null, 0);
        Harness.Recorder heard = new Harness.Recorder();
        everyone.addListener(heard);
        // The list fills asynchronously, so people are read only after it raises (15, 1).
        heard.await(15, 1);
        return everyone.getPeople();
    }

    private static GPerson personOf(GInvite invite)
    {
        // The matched person can only be reached through GInvitePrivate; null means no match yet,
        // or none at all.
        return ((GInvitePrivate) invite).getPerson();
    }

    @Test
    public void b22_contactsMergedMatchedToInvites_andCalendarEvents()
    {
        GArray<GPerson> people = startContacts();
        assertEquals(2, people.length());
        GPerson ann = people.at(0);
        assertEquals("Ann Lee", ann.getName());
        // Ann comes first, and her span of 2 with two contacts shows that ids 1 and 3 were merged
        // despite the case and the double space.
        assertEquals(2, ann.getSpan());
        assertEquals(2, ann.getContacts().length());
        assertEquals("Bob Roe", people.at(1).getName());

        GInvite sms = BrirotoFactory.createInvite(3, "Ann", "+15555550101");
        GInvite email = BrirotoFactory.createInvite(2, "Bob", "bob@example.com");
        // The invites named link and app carry no phone number or email address from the contacts,
        // so only sms and email can be matched.
        GInvite link = BrirotoFactory.createInvite(6, "Friend", null);
        GInvite app = BrirotoFactory.createInvite(11, "messagext", "App", "x");
        GVector<GInvite> invites = new GVector<GInvite>();
        invites.add(app);
        invites.add(sms);
        invites.add(email);
        invites.add(link);
        // Matching is asynchronous, so the harness runs until both invites with addresses have a
        // person.
        _contacts.findPeopleForInvites(invites, null);
        Harness.runUntil("people for the invites", () -> personOf(sms) != null && personOf(email) != null);
        assertEquals("Ann Lee", personOf(sms).getName());
        assertEquals("Bob Roe", personOf(email).getName());
        assertNull(personOf(link));
        assertNull(personOf(app));

        // The event begins one hour from now, inside CalendarListener's window of one hour back to
        // one day ahead.
        long lunch = System.currentTimeMillis() + 3600000;
        DeviceProvider.register(CalendarContract.AUTHORITY)
            .add("calendars", "account_name", "me@example.com")
            .add("instances", "event_id", 7L, "title", "Lunch", "begin", lunch, "eventTimezone", TimeZone.getDefault().getID(),
                "eventLocation", "Cafe", "allDay", 0, "organizer", "ann@example.com")
            .add("attendees", "event_id", 7L, "attendeeName", "Bob Roe", "attendeeEmail", "bob@example.com")
            .add("attendees", "event_id", 7L, "attendeeName", "Me", "attendeeEmail", "me@example.com");
        CalendarListener listener = new CalendarListener();
        GCalendarProvider calendar = HalFactory.createCalendarProvider(RuntimeEnvironment.getApplication());
        calendar.start(listener, _briroto.getHandler());
        // The provider reports through calendarChanged, so events are read only after at least one
        // change has been counted.
        Harness.runUntil("the calendar", () -> listener.changes > 0);
        GArray<GCalendarEvent> events = calendar.getEvents();
        // Events are taken from the provider before it is stopped.
        calendar.stop();
        assertEquals(1, events.length());
        GCalendarEvent event = events.at(0);
        assertEquals("Lunch", event.getTitle());
        assertEquals(lunch, event.getTime());
        assertEquals("Cafe", event.getLocation());
        assertEquals("ann@example.com", event.getInviter().getAddress());
        // Only Bob is expected as an attendee: the attendee with the calendar account's own
        // address is not listed, and the organizer comes back through getInviter instead.
        assertEquals(1, event.getAttendees().length());
        GInvite bob = event.getAttendees().at(0);
        // The attendee becomes an invite of type 2, the same type as the email invite above, so it
        // can be matched through Bob's email address.
        assertEquals(2, bob.getType());
        // The event's attendee list is passed to the matcher the same way as a hand-built vector.
        _contacts.findPeopleForInvites(event.getAttendees(), null);
        Harness.runUntil("the attendee's person", () -> personOf(bob) != null);
        assertEquals("Bob Roe", personOf(bob).getName());
        System.out.println("B22 people " + ann.getName() + " (span " + ann.getSpan() + ") and " + people.at(1).getName()
            + "; sms invite -> " + personOf(sms).getName() + ", email invite -> " + personOf(email).getName()
            + "; calendar \"" + event.getTitle() + "\" by " + event.getInviter().getAddress() + ", attendee -> " + personOf(bob).getName());
    }

    @Test
    public void b22_matching_onePersonClaimsOneInvite_unknownAddressesStayUnmatched()
    {
        // Bob has both a phone number and an email address in the contacts, so each of his two
        // invites could match him.
        startContacts();
        GInvite bobSms = BrirotoFactory.createInvite(3, "Bob", "+15555550102");
        GInvite bobEmail = BrirotoFactory.createInvite(2, "Bob", "bob@example.com");
        GInvite stranger = BrirotoFactory.createInvite(2, "Eve", "eve@example.com");
        GVector<GInvite> invites = new GVector<GInvite>();
        invites.add(bobSms);
        invites.add(bobEmail);
        invites.add(stranger);
        _contacts.findPeopleForInvites(invites, null);
        Harness.runUntil("a person for an invite", () -> personOf(bobSms) != null || personOf(bobEmail) != null);
        // Exactly one of Bob's two invites gets him: the test fails if both get a person, and the
        // wait fails if neither does.
        assertTrue((personOf(bobSms) == null) != (personOf(bobEmail) == null));
        assertNull(personOf(stranger));
    }

    @Test
    public void b22_withoutThePermissions_nothingIsRead()
    {
        // Permissions are revoked before the contacts manager and the calendar provider start.
        Harness.revokePermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR);
        // Without READ_CONTACTS the list still raises its event, but it holds no people.
        assertEquals(0, startContacts().length());
        GInvite sms = BrirotoFactory.createInvite(3, "Ann", "+15555550101");
        GVector<GInvite> invites = new GVector<GInvite>();
        invites.add(sms);
        _contacts.findPeopleForInvites(invites, null);

        // A calendar row is registered anyway, to show that it is not read without the permission.
        DeviceProvider.register(CalendarContract.AUTHORITY).add("instances", "event_id", 7L, "title", "Lunch",
            "begin", System.currentTimeMillis(), "allDay", 0, "organizer", "ann@example.com");
        CalendarListener listener = new CalendarListener();
        GCalendarProvider calendar = HalFactory.createCalendarProvider(RuntimeEnvironment.getApplication());
        calendar.start(listener, _briroto.getHandler());
        // Checked at once, with no harness wait: without the permission, start reports exactly one
        // change and yields no events.
        assertEquals(1, listener.changes);
        assertEquals(0, calendar.getEvents().length());
        // No people were read, so the sms invite stays unmatched.
        assertNull(personOf(sms));
    }

    /** The caller's listener of the calendar: a day ahead, an hour back. */
    private static final class CalendarListener implements GCalendarListener
    {
        /**
         * Number of calendarChanged calls; the tests read it to learn that the provider has
         * delivered.
         */
        int changes;

        @Override
        public long getSnapshotLookback()
        {
            // 3600000 ms is one hour before now.
            return 3600000;
        }

        @Override
        public long getSnapshotDuration()
        {
            // 86400000 ms is 24 hours after now.
            return 86400000;
        }

        @Override
        public void calendarChanged(GCalendarProvider provider)
        {
            ++changes;
        }
    }
}
