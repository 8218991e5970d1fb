/*
 * Builds a pickup record from a parsed response object, keeping its times, identifiers, phase,
 * customer name, card id and metadata list, and lets a later record overwrite it in place through
 * merge. Phase, agent id and customer ticket can also be set one at a time, while the id is fixed
 * once the object is constructed.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GPickup;

class Pickup implements GPickupPrivate
{
    public Pickup(GPrimitive primitive)
    {
        _id = primitive.getString(H.str("id"));
        _createdTime = primitive.getLong(H.str("created_time"));
        _dueTime = primitive.getLong(H.str("due_time"));
        // completed_time, arrived_time and agent_id are optional keys; when one is missing the
        // field holds -1, so callers should test for -1 rather than zero.
        _completedTime = primitive.hasKey(H.str("completed_time")) ?
                primitive.getLong(H.str("completed_time")) : -1;
        _arrivedTime = primitive.hasKey(H.str("arrived_time")) ?
                primitive.getLong(H.str("arrived_time")) : -1;
        _foreignId = primitive.getString(H.str("foreign_id"));
        _agentId = primitive.hasKey(H.str("agent_id")) ?
                primitive.getLong(H.str("agent_id")) : -1;
        _description = primitive.getString(H.str("description"));
        _phase = primitive.getString(H.str("phase"));
        _inviteCode = primitive.getString(H.str("invite_code"));
        _cardId = primitive.getString(H.str("card_id"));

        // The customer ticket is not read from the response; it starts null and is attached later
        // through setCustomerTicket or merge.
        _customerTicket = null;
        final GPrimitive reqeust = primitive.get(H.str("request"));
        // Without a "request" object the customer name keeps its default of null.
        if (null != reqeust)
        {
            _customerName = reqeust.getString(H.str("name"));
        }

        // Set Metadata
        _metadata = new GVector<GPrimitive>();
        // Metadata entries are copied into a vector owned by this object, so a response with no
        // metadata gives an empty vector, not null.
        final GPrimitive metadata = primitive.get(H.str("metadata"));
        if (null != metadata)
        {
            for (final GPrimitive e : metadata.getArray())
            {
                _metadata.addElement(e);
            }
        }
    }

    /**
     * Copies every field except the id from the other pickup, so both are expected to describe the
     * same pickup.
     */
    @Override
    public void merge(GPickup pickup)
    {
        _createdTime = pickup.getCreatedTime();
        _dueTime = pickup.getDueTime();
        _completedTime = pickup.getCompletedTime();
        _arrivedTime = pickup.getArrivedTime();
        _foreignId = pickup.getForeignId();
        _agentId = pickup.getAgentId();
        _description = pickup.getDescription();
        _phase = pickup.getPhase();
        _inviteCode = pickup.getInviteCode();
        _cardId = pickup.getCardId();
        _customerName = pickup.getCustomerName();

        // A null ticket on the incoming pickup is skipped, so a ticket already attached here
        // survives the merge.
        if (null != pickup.getCustomerTicket())
        {
            _customerTicket = pickup.getCustomerTicket();
        }

        // The vector is cleared and refilled rather than replaced, so a reference earlier obtained
        // from getMetadata sees the merged entries.
        _metadata.removeAllElements();
        for(GPrimitive mdi : pickup.getMetadata())
        {
            _metadata.addElement(mdi);
        }
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    @Override
    public long getDueTime()
    {
        return _dueTime;
    }

    @Override
    public long getCompletedTime()
    {
        return _completedTime;
    }

    @Override
    public long getArrivedTime()
    {
        return _arrivedTime;
    }

    @Override
    public String getPhase()
    {
        return _phase;
    }

    @Override
    public String getForeignId()
    {
        return _foreignId;
    }

    /**
     * Returns the internal vector itself, so any change made through it alters this pickup.
     */
    @Override
    public GArray<GPrimitive> getMetadata()
    {
        return _metadata;
    }

    @Override
    public void setPhase(String phase)
    {
        _phase = phase;
    }

    @Override
    public long getAgentId()
    {
        return _agentId;
    }

    @Override
    public String getCustomerName()
    {
        return _customerName;
    }

    @Override
    public void setAgentId(long agentId)
    {
        _agentId = agentId;
    }

    @Override
    public GTicket getCustomerTicket()
    {
        return _customerTicket;
    }

    @Override
    public void setCustomerTicket(GTicket brirotoTicket)
    {
        _customerTicket = brirotoTicket;
    }

    @Override
    public String getCardId()
    {
        return _cardId;
    }

    private String _id;
    private String _description;
    private String _inviteCode;
    private long _createdTime;
    private long _dueTime;
    private long _completedTime;
    private long _arrivedTime;
    private long _agentId;
    private String _foreignId;
    private String _phase;
    private String _customerName;
    private String _cardId;
    private GTicket _customerTicket;
    private GVector<GPrimitive> _metadata;
}
