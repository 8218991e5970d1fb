package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Most-recent-first list of invite recipients, persisted in file storage under "recipients_v2" and
 * loaded lazily on first access.
 */
class RecipientsManager implements GRecipientsManager
{
    ///////////////////////////////////////////////////////////////////////////
    // RecipientsManager implementation.
    ///////////////////////////////////////////////////////////////////////////
    public RecipientsManager()
    {
        _storage = new FileStorageUnit();
    }

    ///////////////////////////////////////////////////////////////////////////
    // GComponent implementation.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void start(GBriroto briroto)
    {
        _briroto = (GBrirotoPrivate)briroto;
        _storage.start(_briroto, null, Helpers.staticString("recipients_v2"));
    }

    @Override
    public void stop()
    {
        _storage.stop();
        _briroto = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GRecipientsManager.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public GArray<GInvite> getRecipients()
    {
        // After loadRecipients the list is never null, even when storage holds nothing.
        if (null == _recipients)
        {
            loadRecipients();
        }
        return _recipients;
    }

    @Override
    public GArray<GInvite> getRecipients(String filter)
    {
        if (null == _recipients)
        {
            loadRecipients();
        }

        // Check if there's no filter, and if so, return the main list.
        if (Helpers.isEmpty(filter))
        {
            // An empty filter returns the stored list itself, while a non-empty filter returns a
            // new vector.
            return _recipients;
        }

        // Filter the recipient list to only include recipients with a
        // matching name or address.
        filter = filter.toLowerCase();
        GVector<GInvite> filtered = new GVector<GInvite>();
        int count = _recipients.length();
        for (int i = 0; i < count; ++i)
        {
            GInvite recipient = _recipients.elementAt(i);
            boolean match = false;

            // First see if we have a name to compare.
            String name = recipient.getName();
            if (!Helpers.isEmpty(name))
            {
                match = ( -1 != name.toLowerCase().indexOf(filter) );
            }

            // If we didn't match based on the name, see if there's an address
            // we can compare.
            if (!match)
            {
                String address = recipient.getAddress();
                if (!Helpers.isEmpty(address))
                {
                    match = ( -1 != address.toLowerCase().indexOf(filter) );
                }
            }

            // If we got a match, add the recipient to the filtered list.
            if (match)
            {
                filtered.addElement(recipient);
            }
        }

        return filtered;
    }

    @Override
    public void addRecipient(GInvite recipient)
    {
        // Make sure we have a valid recipient.
        if ((null != recipient) && (0 != recipient.getType()))
        {
            if (null == _recipients)
            {
                loadRecipients();
            }

            // Check if the recipient already exists, moving it to the head of the list.
            if (promoteRecipient(recipient))
            {
                // Recipient already exists at head of the list.
                return;
            }

            // Add recipient to the head of the list.
            _recipients.insertElementAt(recipient.clone(), 0);
            save();
        }
    }

    @Override
    public boolean hasRecipient(GInvite recipient)
    {
        if (recipient == null)
        {
            return false;
        }
        else if (_recipients == null)
        {
            loadRecipients();
        }

        int len = _recipients.length();
        for (int ii = 0; ii < len; ++ii)
        {
            if (_recipients.elementAt(ii).isEqual(recipient))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeRecipient(int index)
    {
        if (null == _recipients)
        {
            loadRecipients();
        }

        // Check if we have a valid index.
        if (index >= _recipients.length())
        {
            return;
        }

        // Remove the recipient.
        _recipients.removeElementAt(index);
        save();
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecipientsManager implementation.
    ///////////////////////////////////////////////////////////////////////////
    public boolean promoteRecipient( final GInvite testRecipient )
    {
        // Check if we are even supposed to be here.
        if( null == testRecipient )
        {
            return false;
        }

        // Check if the recipient exists in the list already.
        int len = _recipients.length();
        for( int i = 0; i < len; i++ )
        {
            GInvite recipient = _recipients.elementAt(i);
            // The first equal entry wins. A match already at index 0 returns true without
            // rewriting storage.
            if( recipient.isEqual( testRecipient ) )
            {
                // Found a match.  Move this recipient to the top of the list by
                // removing it and re-adding it.
                if( 0 != i )
                {
                    _recipients.removeElementAt( i );
                    _recipients.insertElementAt( recipient, 0 );
                    save();
                }

                // Return that we found a match.
                return true;
            }
        }

        // Didn't find the recipient.
        return false;
    }

    private void loadRecipients()
    {
        // Reset the recipients list.
        _recipients = new GVector<GInvite>();

        // Missing storage leaves an empty list, not null, so loading is not retried on the next
        // access.
        GPrimitive p = _storage.load();
        if (null == p)
        {
            return;
        }

        // Parse the recipients into the local storage.
        _recipients.removeAllElements();
        GPrimitive x = p.get(Helpers.staticString("recs"));
        if (null != x)
        {
            int count = x.size();
            for (int i = 0; i < count; ++i)
            {
                GPrimitive recipient = x.get(i);
                GInvitePrivate invite = new InviteImpl();
                invite.decode(recipient);
                // Entries that decode to type 0 are dropped.
                if (0 != invite.getType())
                {
                    _recipients.addElement(invite);
                }
            }
        }
    }

    private void save()
    {
        Primitive p = new Primitive(2);
        // Store at most 128 recipients.
        int total = _recipients.length();
        // Only the 128 most recent entries are written. With 130 recipients, indexes 0 to 127 are
        // saved and the last two are gone after the next load.
        if (total > 128)
        {
            total = 128;
        }
        Primitive recipients = new Primitive(1);

        for (int i = 0; i < total; ++i)
        {
            GInvitePrivate recipient = (GInvitePrivate)_recipients.elementAt(i);
            Primitive x = new Primitive(2);
            recipient.encode(x, 0);
            recipients.put(x);
        }

        p.put(Helpers.staticString("recs"), recipients);
        _storage.save(p);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Members.
    ///////////////////////////////////////////////////////////////////////////
    private GVector<GInvite>      _recipients;
    private GBrirotoPrivate       _briroto;
    private FileStorageUnit       _storage;
}
