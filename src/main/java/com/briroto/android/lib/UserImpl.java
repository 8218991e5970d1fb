package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * A user record that owns its tickets and keeps them sorted so that an ACTIVE ticket, if any, is
 * first. Events go through m_sink, and the record is dropped from the user manager when its
 * reference count returns to zero.
 */
class UserImpl implements GUserPrivate
{
    public UserImpl()
    {
        // Initialize
        m_self = false;
        m_id = null;
        m_nickname = null;
        // The nickname starts out synced; only setNickname marks it unsynced, so a fresh or
        // decoded user has nothing pending for upload.
        m_nicknameSynced = true;
        m_avatar = new AvatarImage();
        m_tickets = new GVector<GTicket>();
        m_location = null;
        m_ticketComparator = new StateStartComparator();
        m_activeTicket = null;
        m_activeStandaloneTicket = null;
        m_referenceCount = 0;
        
        // Create our sink helper
        m_sink = new CommonSink(Helpers.staticString("User"));
    }
    
    @Override
    public String getId()
    {
        // Return our id
        return m_id;
    }
    
    @Override
    public boolean isSelf()
    {
        // Return whether this is the current user
        return m_self;
    }
    
    @Override
    public String getNickname()
    {
        // Return our nickname
        return m_nickname;
    }
    
    @Override
    public GImage getAvatar()
    {
        // Return our avatar
        return m_avatar;
    }
    
    @Override
    public GLocation getLocation()
    {
        // Return our location
        return m_location;
    }
    
    @Override
    public GTicket getActive()
    {
        // Return active ticket
        return m_activeTicket;
    }
    
    @Override
    public GTicket getActiveStandalone()
    {
        // Return active standalone ticket
        return m_activeStandaloneTicket;
    }
    
    @Override
    public GArray<GTicket> getTickets()
    {
        // Return the tickets
        return m_tickets;
    }
    
    @Override
    public GTicket findTicketByInviteCode(String text)
    {
        // Clean up the invite code
        String code = TicketCode.cleanupInviteCode(text);
        // A code that cleanupInviteCode rejects never reaches the scan, so null means no match.
        if (code == null)
        {
            return null;
        }
        
        // Loop over the list of tickets
        for (int i = 0, length = m_tickets.size(); i < length; ++i)
        {
            // Get this ticket
            GTicket ticket = m_tickets.elementAt(i);
            
            // If the codes match, return it
            String ticketCode = ticket.getCode();
            // Tickets without a code are skipped, so an empty code can never match.
            if (Helpers.isEmpty(ticketCode) == false)
            {
                if (code.equals(ticketCode) == true)
                {
                    return ticket;
                }
            }
        }
        
        // No ticket found
        return null;
    }
    
    @Override
    public boolean setNickname(String nickname)
    {
        // Make sure we're in the current ownership state
        GBrirotoPrivate brirotoPrivate = m_briroto;
        // Only the current user, while attached to a briroto, may rename itself; all other users
        // return false here.
        if ((brirotoPrivate == null) || (m_self == false))
        {
            // Not current user
            return false;
        }
        
        // Make sure we're fully synced
        if (brirotoPrivate.getHistoryManager().isSynced() == false)
        {
            // Hold off until everything is initialized
            return false;
        }
        
        // Sanity test
        if ((Helpers.isEmpty(nickname) == true) || (Helpers.safeEquals(m_nickname, nickname) == true))
        {
            // Empty or unchanged
            return false;
        }
        
        // Make sure user has consented
        if (brirotoPrivate.getConsentManager().hasConsent() == false)
        {
            // User hasn't acknowledged consent dialog
            return false;
        }

        // Remember current nickname
        String oldNickname = getNickname();
        
        // Truncate nickname as necessary
        nickname = Helpers.substrlen(nickname, 0, brirotoPrivate.getConfig().getMaximumNicknameLength());
        
        // Update nickname
        setNicknameCore(nickname);
        
        // Notify listeners that the user has been modified
        GUserPrivate userPrivate = Helpers.wrapThis(this);
        // The event fires after the new nickname is stored but before m_nicknameSynced is cleared
        // below.
        eventsOccurred(brirotoPrivate, 3, 1, userPrivate);
        
        // Mark nickname as unsynced
        m_nicknameSynced = false;
        
        // Notify the user manager that we've changed
        GUserManagerPrivate userManager = (GUserManagerPrivate)brirotoPrivate.getUserManager();
        // The manager saves first, then receives oldNickname so it can tell what the user was
        // renamed from.
        userManager.save();
        userManager.modifyUser(userPrivate, oldNickname, Helpers.staticString("set"));
                
        // Looks good
        return true;
    }
    
    @Override
    public boolean setAvatar(GDrawable drawable)
    {
        // Make sure we're in the current ownership state
        GBrirotoPrivate briroto = m_briroto;
        if ((briroto == null) || (m_self == false))
        {
            // Not self or briroto not initialized
            return false;
        }
        
        // Make sure we're fully synced
        if (briroto.getHistoryManager().isSynced() == false)
        {
            // Hold off until everything is initialized
            return false;
        }
        
        // Make sure we have a valid drawable
        if (drawable == null)
        {
            // No drawable to upload
            return false;
        }
        
        // Make sure user has consented
        if (briroto.getConsentManager().hasConsent() == false)
        {
            // User hasn't acknowledged consent dialog
            return false;
        }

        // Compress the image to fit in our avatar size range
        GDrawablePrivate drawablePrivate = (GDrawablePrivate)drawable;
        // The avatar is scaled to fit 320 by 320 and compressed at quality 80 before upload.
        drawablePrivate.setScale(true, 3, 320, 320);
        drawablePrivate.setCompression(0, 80);
        
        // Ask AvatarUploader to handle it for us
        return briroto.getAvatarUploader().uploadAvatar(drawablePrivate);
    }
    
    @Override
    public boolean modify(String nickname, GDrawable drawable)
    {
        // Validate parameters
        if ((nickname == null) && (drawable == null))
        {
            // Nothing to do
            return false;
        }
        
        // Run each item method
        boolean success = true;
        // Both setters are attempted even if the first one fails; the result is false if either
        // fails, or if both arguments are null.
        if (nickname != null)
        {
            if (setNickname(nickname) == false)
            {
                // Failed to set nickname
                success = false;
            }
        }
        if (drawable != null)
        {
            if (setAvatar(drawable) == false)
            {
                // Failed to set avatar
                success = false;
            }
        }
        return success;
    }
    
    @Override
    public boolean isUploadingAvatar()
    {
        // Check whether or not we're uploading an avatar
        if (m_self == true)
        {
            GBrirotoPrivate briroto = m_briroto;
            if (briroto != null)
            {
                return briroto.getAvatarUploader().isUploadingAvatar();
            }
        }
        return false;
    }
    
    @Override
    public boolean stopWatching()
    {
        // Make sure we're in the current ownership state
        GBrirotoPrivate briroto = m_briroto;
        // Only another user that currently has a standalone ticket can be stopped; the current
        // user is never removed this way.
        if ((briroto == null) || (m_self == true) || (m_activeStandaloneTicket == null))
        {
            // Not in a valid ownership state or active standalone ticket does not exist
            return false;
        }

        // Ask the UserManager to remove this user
        GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();
        GUserPrivate userPrivate = Helpers.wrapThis(this);
        userManager.removeStandaloneUser(userPrivate);
                
        // Success
        return true;
    }
    
    @Override
    public void setSelf(boolean self)
    {
        // Remember the current user status
        m_self = self;
    }

    @Override
    public void setId(String id)
    {
        // Store new id
        m_id = id;
    }
    
    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        // Detach path. m_briroto is still the old reference here, so removeTicket below still
        // updates the invite index and fires events. Clearing both active fields first means
        // removeTicket does not re-sort for every removal.
        if (briroto == null)
        {
            // Cleanup avatar
            m_avatar.unload();
            m_activeTicket = null;
            m_activeStandaloneTicket = null;
            
            // Cleanup tickets
            while (m_tickets.size() > 0)
            {
                // Get this ticket
                GTicketPrivate ticket = (GTicketPrivate)m_tickets.elementAt(0);
                
                // Remove it from the user
                removeTicket(ticket);
            }
        }
        else
        {
            // Pass briroto reference onto tickets
            GUserPrivate user = Helpers.wrapThis(this);
            // Attach path: tickets get the new briroto before m_briroto itself is updated.
            for (int i = 0, length = m_tickets.length(); i < length; ++i)
            {
                // Store new briroto reference
                GTicketPrivate ticket = (GTicketPrivate)m_tickets.elementAt(i);
                ticket.setBriroto(briroto, user);
            }
        }
        
        // Store new briroto reference
        m_briroto = briroto;
        
        // Update active
        if (m_briroto != null)
        {
            // refreshActive runs only when attached. On detach the active fields were already
            // cleared above.
            refreshActive();
        }
    }
    
    @Override
    public GBrirotoPrivate getBriroto()
    {
        // Return briroto
        return m_briroto;
    }

    @Override
    public void setNicknameCore(String nickname)
    {
        // Store new nickname
        m_nickname = nickname;
    }
    
    @Override
    public void setNicknameSynced(boolean synced)
    {
        // Store new synced status
        m_nicknameSynced = synced;
    }

    @Override
    public boolean isNicknameSynced()
    {
        // Check whether or not we've synced the nickname
        return m_nicknameSynced;
    }
    
    @Override
    public boolean isAvatarSynced()
    {
        // Check whether or not we've synced the avatar
        if (m_self == true)
        {
            GBrirotoPrivate briroto = m_briroto;
            if (briroto != null)
            {
                return briroto.getAvatarUploader().isAvatarSynced();
            }
        }
        return true;
    }
    
    /**
     * The ticket takes whatever briroto is current, which may be null. It enters the invite index
     * only when attached, and refreshActive re-sorts the list with it included.
     */
    @Override
    public void addTicket(GTicketPrivate ticket)
    {
        // Store ticket
        m_tickets.addElement(ticket);
        
        // Store briroto and user references
        ticket.setBriroto(m_briroto, Helpers.wrapThis(this));
        
        // Add invite codes to invite code map
        GBrirotoPrivate brirotoPrivate = m_briroto;
        if (brirotoPrivate != null)
        {
            GUserManagerPrivate userManager = (GUserManagerPrivate)brirotoPrivate.getUserManager();
            userManager.addTicketToInviteIndex(Helpers.wrapThis(this), ticket);
        }
        
        // Notify listeners
        eventsOccurred(m_briroto, 3, 4, ticket);
        
        // Update active
        refreshActive();    
    }
    
    /**
     * References are cleared before the ticket leaves the list. The list is re-sorted only if the
     * removed ticket was the active or active standalone one.
     */
    @Override
    public void removeTicket(GTicketPrivate ticket)
    {
        // Clear briroto and user references
        ticket.setBriroto(null, null);
        
        // Remove ticket
        m_tickets.removeElement(ticket);
        
        // Remove invite codes from invite code map
        GBrirotoPrivate brirotoPrivate = m_briroto;
        if (brirotoPrivate != null)
        {
            GUserManagerPrivate userManager = (GUserManagerPrivate)brirotoPrivate.getUserManager();
            userManager.removeTicketFromInviteIndex(ticket);
        }
        
        // Notify listeners
        eventsOccurred(m_briroto, 3, 8, ticket);
        
        // If this was the active one, find a new one
        if ((ticket == m_activeTicket) || (ticket == m_activeStandaloneTicket))
        {
            // Update active
            refreshActive();
        }
    }
    
    @Override
    public void setLocation(GLocation location)
    {
        // Store location
        m_location = location;
    }

    @Override
    public void addReference()
    {
        // Increment reference count
        ++m_referenceCount;
    }
    
    @Override
    public void removeReference()
    {
        // Decrement reference count
        --m_referenceCount;
        // Reaching zero removes the user from its manager only when attached. Without a briroto
        // nothing else happens.
        if (m_referenceCount == 0)
        {
            // Check if we have a briroto
            GBrirotoPrivate briroto = m_briroto;
            if (briroto != null)
            {
                // Ask user manager to remove this user because it is now unowned
                GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();
                userManager.removeUser(Helpers.wrapThis(this));
            }
        }
    }
    
    /**
     * Merges non-empty data from another record. An empty nickname or avatar url in other leaves
     * ours untouched. Only a nickname change sets changeMask bit 1. An avatar change notifies the
     * avatar's own listeners instead, and a location change raises no user event.
     */
    @Override
    public void merge(GUserPrivate other, GBrirotoPrivate briroto)
    {
        // Copy nickname if specified
        int changeMask = 0;
        String nickname = other.getNickname();
        if (Helpers.isEmpty(nickname) == false)
        {
            changeMask |= 1;
            m_nickname = nickname;
            m_nicknameSynced = other.isNicknameSynced();
        }
        
        // Check avatar
        GImagePrivate otherAvatar = (GImagePrivate)other.getAvatar();
        String url = otherAvatar.getUrl();
        if (Helpers.isEmpty(url) == false)
        {
            String avatarUrl = m_avatar.getUrl();
            // The avatar is reset only when its url actually differs, so merging the same url
            // twice does not reload it.
            if (Helpers.isEmpty(avatarUrl) || (avatarUrl.equals(url) == false))
            {
                // Different url so copy
                m_avatar.setUrl(url);
                m_avatar.setHashCode(otherAvatar.getHashCode());
                // State 0 is set along with the new url and hash code, so the old image state is
                // not kept for the new url.
                m_avatar.setState(0);
                
                // Notify avatar listeners
                GImagePrivate avatarPrivate = m_avatar;
                avatarPrivate.eventsOccurred(briroto, 7, 1, avatarPrivate);
            }
        }
        
        // Copy location
        GLocation location = other.getLocation();
        if (location != null)
        {
            m_location = location;
        }
        
        // Notify listeners
        if (changeMask != 0)
        {
            // User listeners and the server post hear about the change only while attached.
            GBrirotoPrivate activeBriroto = m_briroto;
            if (activeBriroto != null)
            {
                eventsOccurred(activeBriroto, 3, changeMask, Helpers.wrapThis(this));
                activeBriroto.getServerPost().rememberEvents(8192);
            }
        }
    }
    
    @Override
    public void inviteCreated(GTicket ticket, GInvite invite)
    {
    }
    
    @Override
    public void inviteRemoved(GTicket ticket, GInvite invite)
    {
    }
    
    @Override
    public void orderChanged()
    {
        // Update order
        refreshActive();
    }
    
    /**
     * Re-sorts the tickets, picks element 0 as active and the first standalone ticket in sorted
     * order as active standalone, and tells the user manager the order changed. When the active
     * ticket changes, the new track absorbs the old track's frames, and listeners are notified.
     */
    private void refreshActive()
    {
        // Check if we've been initialized
        if (m_briroto == null)
        {
            // Nothing to do
            return;
        }
        
        // Remember old active
        GTicketPrivate oldActive = m_activeTicket;
        
        // Sort the tickets
        m_tickets.sort(m_ticketComparator);
        
        // Pick the first ticket.  This should always be ACTIVE if one is available
        GTicketPrivate activeTicket = null;
        if (m_tickets.size() > 0)
        {
            activeTicket = (GTicketPrivate)m_tickets.elementAt(0);
        }

        // Check if active has changed to a different object
        if (activeTicket != oldActive)
        {
            // If we had an active ticket, let people know it was replaced
            if (oldActive != null)
            {
                // Event 64 fires only when a previous active ticket existed and a different one
                // replaces it, including replacement by null.
                eventsOccurred(m_briroto, 3, 64, Helpers.wrapThis(this));
            }
        }
        
        // Store new active
        m_activeTicket = activeTicket;
        
        // Loop over remaining tickets in search of an active standalone ticket
        m_activeStandaloneTicket = null;
        for (int i = 0, length = m_tickets.size(); i < length; ++i)
        {
            GTicketPrivate ticket = (GTicketPrivate)m_tickets.elementAt(i);
            if (ticket.isStandalone() == true)
            {
                // Because the list is already sorted, this picks the highest-ranked standalone
                // ticket, which may also be the active ticket.
                m_activeStandaloneTicket = ticket;
                break;
            }
        }
        
        // Get user manager
        GUserManagerPrivate userManager = (GUserManagerPrivate)m_briroto.getUserManager();
        // The user manager is told about the new order on every refresh, even when the active
        // ticket is unchanged.
        userManager.orderChanged();

        // Check if we've switched to a different briroto
        if (m_activeTicket != oldActive)
        {
            // Check if the track sucks in location updates from the old track
            if ((oldActive != null) && (m_activeTicket != null))
            {
                // Get current and older tracks
                GTrackPrivate newTrack = (GTrackPrivate)m_activeTicket.getTrack();
                GTrackPrivate oldTrack = (GTrackPrivate)oldActive.getTrack();

                // Take frames from older track
                GBrirotoPrivate briroto = m_briroto;
                long timeReference = briroto.getTime();
                long trimWindow = briroto.getConfig().getTrackTrimLength();
                // The merge runs before the trim, so the frames taken from the old track are also
                // cut back to the configured trim length measured from the current time.
                newTrack.merge(oldTrack, timeReference);
                newTrack.trim(timeReference, false, trimWindow);
                
                // In tracking mode 1, remove event listeners from the old ticket
                if (1 == userManager.getUserTrackingMode())
                {
                    // The old ticket loses all its listeners only in tracking mode 1. In other
                    // modes they stay attached.
                    CommonSink.removeAllListeners(oldActive);
                }
            }

            // Notify listeners about the briroto change
            eventsOccurred(m_briroto, 3, 2, Helpers.wrapThis(this));
            
            // Notify briroto listeners as well
            GBrirotoPrivate brirotoPrivate = m_briroto;
            brirotoPrivate.eventsOccurred(brirotoPrivate, 1, 8192, null);

            // Kick off post if the new ticket is still running and posting is allowed
            if ((m_activeTicket != null) && (false == m_activeTicket.isCompleted())
                 && userManager.isStarted() && brirotoPrivate.okToPost() )
            {
                // A post is requested only for an active ticket that has not completed, after the
                // user manager has started and posting is allowed.
                brirotoPrivate.getServerPost().doPost(5000);
            }
        }
    }
    
    /**
     * Empty id, nickname and avatar url are omitted rather than written as empty values. The
     * nickname synced flag is always written.
     */
    @Override
    public void encode(GPrimitive obj, int level)
    {
        // Store id
        if (Helpers.isEmpty(m_id) == false)
        {
            obj.put(Helpers.staticString("ow"), m_id);
        }
        
        // Store nickname
        if (Helpers.isEmpty(m_nickname) == false)
        {
            obj.put(Helpers.staticString("nn"), m_nickname);
        }
        
        // Store nickname synced
        obj.put(Helpers.staticString("nns"), m_nicknameSynced);
        
        // Store avatar
        String url = m_avatar.getUrl();
        if (Helpers.isEmpty(url) == false)
        {
            // Store url
            obj.put(Helpers.staticString("au"), url);
            
            // Store hash code, if avatar has any
            String hashCode = m_avatar.getHashCode();
            if (Helpers.isEmpty(hashCode) == false)
            {
                obj.put(Helpers.staticString("ausha"), hashCode);
            }
        }
        
        // Store location
        if (m_location != null)
        {
            // Store into primitive
            GPrimitive loc = new Primitive(2);
            GLocationPrivate locPrivate = (GLocationPrivate)m_location;
            locPrivate.encode(loc, level);
            obj.put(Helpers.staticString("loc"), loc);
        }
        
        // Check if we should get extended data
        if ((level & 1) != 0)
        {
            // Store tickets
            int count = m_tickets.size();
            GPrimitive tickets = new Primitive(1);
            for (int i = 0; i < count; ++i)
            {
                // Get this ticket
                GTicketPrivate ticket = (GTicketPrivate)m_tickets.elementAt(i);
                
                // Only standalone tickets are stored
                if (ticket.isStandalone() == true)
                {
                    // Store into primitive
                    GPrimitive ticketPrimitive = new Primitive(2);
                    ticket.encode(ticketPrimitive, level);
                    tickets.put(ticketPrimitive);
                }
            }
            obj.put(Helpers.staticString("tickets"), tickets);
        }
    }
    
    @Override
    public void decode(GPrimitive obj)
    {
        // Load id
        String value = obj.getString(Helpers.staticString("ow"));
        if (Helpers.isEmpty(value) == false)
        {
            setId(value);
        }
        
        // Load nickname
        m_nickname = obj.getString(Helpers.staticString("nn"));
        
        // Load nicknameSynced
        m_nicknameSynced = obj.getBool(Helpers.staticString("nns"));
        
        // Load avatar
        m_avatar.setUrl(obj.getString(Helpers.staticString("au")));
        m_avatar.setHashCode(obj.getString(Helpers.staticString("ausha")));
        
        // Load location
        GPrimitive loc = obj.get(Helpers.staticString("loc"));
        if (loc != null)
        {
            // Read loc
            GLocationPrivate locPrivate = new Location();
            locPrivate.decode(loc);
            m_location = locPrivate;
        }
        
        // Load tickets
        GPrimitive tickets = obj.get(Helpers.staticString("tickets"));
        if (tickets != null)
        {
            // Load tickets
            int count = tickets.size();
            for (int i = 0; i < count; ++i)
            {
                // Get the ticket primitive
                GPrimitive ticketPrimitive = tickets.get(i);

                // Add this ticket
                GTicketPrivate ticket = new TicketImpl(true);
                ticket.decode(ticketPrimitive);
                addTicket(ticket);
            }
        }
        
        // Nothing more to do if we have no location or tickets
        if ((m_location == null) || (m_tickets.size() <= 0))
        {
            return;
        }
        
        // Make sure first ticket has an entry in it's track (else copy that from location).
        GTrackPrivate track = (GTrackPrivate)m_tickets.elementAt(0).getTrack();
        if (track.length() == 0)
        {
            // An empty track is seeded with the stored location, so the user has at least one
            // position on it.
            track.addCore(m_location);
        }
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }
    
    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }
    
    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }
    
    @Override
    public void eventsOccurred(GBriroto briroto, int mask, int type, Object context)
    {
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, mask, type, context);
    }
    
    @Override
    public boolean hasContext(long key)
    {
        return m_sink.hasContext(key);
    }
    
    @Override
    public void associateContext(long key, Object context)
    {
        m_sink.associateContext(key, context);
    }
    
    @Override
    public Object getContext(long key)
    {
        return m_sink.getContext(key);
    }
    
    @Override
    public void clearContext(long key)
    {
        m_sink.clearContext(key);
    }
    
    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }
    
    @Override
    public void deriveContext(GEventSink sink)
    {
        m_sink.deriveContext(sink);
    }
    
    private interface TicketComparator extends Comparator<GTicket> {}
    
    /**
     * Sorts ACTIVE tickets (state 16) ahead of the rest, then newer start times first. For
     * example, two non-active tickets starting at 200 and 100 sort as 200 then 100. Equal state
     * and start give 0.
     */
    private static class StateStartComparator implements TicketComparator
    {
        // For sorting tickets
        @Override
        public int compare(GTicket obj1, GTicket obj2)
        {
            return compareTickets(obj1, obj2);
        }

        public int compareTickets(GTicket ticket, GTicket otherTicket)
        {
            // First sort by ACTIVE (state 16) vs. the rest.  This sorts ACTIVE ticket first.
            boolean active = (ticket.getState() == 16);
            boolean otherActive = (otherTicket.getState() == 16);
            if (active != otherActive)
            {
                return (active == true) ? -1 : 1;
            }
            
            // Secondly, sort by start time.  This sorts the most recent ticket first.
            long startTime = ticket.getStartTime();
            long otherStartTime = otherTicket.getStartTime();
            if (startTime > otherStartTime)
            {
                return -1;
            }
            else if (startTime < otherStartTime)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }
    
    private CommonSink                          m_sink;
    private boolean                             m_self;
    private String                              m_id;
    private String                              m_nickname;
    private boolean                             m_nicknameSynced;
    private GImagePrivate                       m_avatar;
    private GVector<GTicket>                    m_tickets;
    private GLocation                           m_location;
    private Comparator<GTicket>                 m_ticketComparator;
    private GTicketPrivate                      m_activeTicket;
    private GTicketPrivate                      m_activeStandaloneTicket;    
    private GBrirotoPrivate                     m_briroto;
    private int                                 m_referenceCount;
}
