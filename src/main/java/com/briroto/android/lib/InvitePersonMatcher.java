package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

// Examines a list of invites and a list of people, and associates people with invites.
class InvitePersonMatcher extends BaseJob implements GPeopleHolder
{
    /**
     * Each processing pass pauses the worker thread for this many milliseconds (10 ms).
     */
    public static final long PROCESS_SLEEP_MS = 10;

    private GBrirotoPrivate _briroto;
    private GArray<GInvite> invites;
    private GVector<GInvite> pendingInvites;
    private GVector<GInvite> matchedInvites;
    private GVector<GPerson> matchedPersons;
    private GVector<GPerson> people;
    private GEvent completionEvent;

    public InvitePersonMatcher(GBrirotoPrivate briroto, GArray<GInvite> invites, GEvent completionEvent)
    {
        super();
        _briroto = briroto;
        this.invites = invites;
        this.completionEvent = completionEvent;
    }

    /**
     * Only invites of type 3 or 2 that have no person are matched. Contact type 1 pairs with
     * invite type 3, and contact type 2 pairs with invite type 2.
     */
    private void matchInvites()
    {
        int length = invites.length();
        pendingInvites = new GVector<>(length);
        for (int i = 0; i < length; ++i)
        {
            // Add any invite addresses that need to be resolved to a person to the works list.
            GInvitePrivate invite = (GInvitePrivate)invites.at(i);
            int type = invite.getType();
            if ((null == invite.getPerson()) && (3 == type || 2 == type))
            {
                pendingInvites.addElement(invite);
            }
        }

        length = pendingInvites.size();
        if (length == 0)
        {
            return;
        }

        matchedInvites = new GVector<>(length);
        matchedPersons = new GVector<>(length);

        int peopleLength = people.size();
        // Matching stops early once the job is aborted.
        for (int i = 0; i < peopleLength && !_aborted; ++i)
        {
            GPerson person = people.elementAt(i);
            GArray<GContact> contacts = person.getContacts();
            int contactsLength = contacts.length();

            // For each contact, attempt to pair with an invite that is not yet resolved to a person.
            for (int n = 0; n < contactsLength; ++n)
            {
                GContact contact = contacts.at(n);
                GInvite invite = null;
                int cType = contact.getType();
                if (1 == cType)
                {
                    // length is the pending count at the start of this person's loop. It is
                    // refreshed after each person, so the search never indexes past removed
                    // invites.
                    invite = findMatchingInvite(contact, length, 3);
                }
                else if (2 == cType)
                {
                    invite = findMatchingInvite(contact, length, 2);
                }
                if (invite != null)
                {
                    // Invite has been resolved, remove it from the works list.
                    pendingInvites.removeElement(invite);
                    matchedInvites.addElement(invite);
                    matchedPersons.addElement(person);
                    // Each person claims at most one invite, through the first contact that
                    // matches.
                    break;
                }
            }

            // If the works list is empty we can exit early.
            length = pendingInvites.size();
            if (length == 0)
            {
                return;
            }
        }
    }

    private GInvite findMatchingInvite(GContact contact, int length, int type)
    {
        String addr = contact.getAddress();
        for (int i = 0; i < length; ++i)
        {
            GInvite invite = pendingInvites.at(i);
            if (invite.getType() == type
                && Helpers.safeEquals(addr, invite.getAddress()))
            {
                return invite;
            }
        }
        return null;
    }

    //---------------------------------------------------------------------
    // GPeopleHolder Methods
    //---------------------------------------------------------------------

    @Override
    public void setPeople(GVector<GPerson> people)
    {
        this.people = people;
    }

    //---------------------------------------------------------------------
    // BaseJob Methods
    //---------------------------------------------------------------------

    @Override
    public boolean useHandler()
    {
        // Complete on the handler thread.
        return true;
    }

    @Override
    public void onProcess()
    {
        // Walk the works list and try to fill in the data.
        matchInvites();

        // Get some rest.
        Concurrent.sleep(PROCESS_SLEEP_MS);
    }

    @Override
    public void onComplete()
    {
        // When the platform is stopped or the job is aborted, no invite is updated and the
        // completion event is not sent.
        if (!_briroto.isStarted() || _aborted)
        {
            return;
        }

        // Incorporate the people into our invites.
        int length = invites.length();
        for (int i = 0; i < length; ++i)
        {
            GInvitePrivate invite = (GInvitePrivate)invites.at(i);
            int type = invite.getType();
            // Type 11 and type 1 invites get a person built directly, independent of the matching
            // pass.
            if (11 == type)
            {
                GApplicationsManagerPrivate applicationsManager = (GApplicationsManagerPrivate) _briroto.getApplicationsManager();
                invite.setPerson(applicationsManager.createApplicationPerson(invite));
            }
            else if (1 == type)
            {
                GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
                GUserPrivate user = userManager.extractFromCache(invite.getAddress(), true);
                invite.setPerson(new UserPerson(user));
            }
        }

        // Set person for invites from the matching algorithms.
        if (matchedInvites != null)
        {
            // matchedInvites and matchedPersons are parallel, so the same index pairs an invite
            // with its person. Both stay null when nothing was pending.
            length = matchedInvites.length();
            for (int i = 0; i < length; ++i)
            {
                GInvitePrivate invite = (GInvitePrivate)matchedInvites.at(i);
                invite.setPerson(matchedPersons.at(i));
            }
        }

        // Send completion event.
        if (completionEvent != null)
        {
            completionEvent.send(_briroto);
        }
    }
}
