/*
 * Builds a task from a keyed primitive value sent by the server, and later copies this task's
 * fields from a newer instance. The state comes from which fields are present: start_time or
 * operation gives STARTED, completed_time then overrides with COMPLETED, and otherwise the field
 * default CREATED remains. A ticket with a fixed one-hour duration is built from the optional
 * destination and the recipients' addresses.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

class Task implements GTaskPrivate
{
    public Task(GPrimitive value)
    {
        // access task properties
        _id = value.getLong(StringLookup.str("_id"));
        _description = value.getString(StringLookup.str("description"));

        //
        // parse start time first
        //
        _startTime = -1;
        // The parse order sets precedence: completed_time is read last, so it wins over start_time
        // and operation.
        if (value.hasKey(StringLookup.str("start_time"))) {
            _startTime = value.getLong(StringLookup.str("start_time"));
            _state = EnRouteConstants.TASK_STATE_STARTED;
        }

        //
        // parse operation, if it's present
        //
        GPrimitive operationData = value.get(StringLookup.str("operation"));
        if (operationData != null) {
            _state = EnRouteConstants.TASK_STATE_STARTED;
            _operation = new Operation(operationData);
        }

        //
        // parse completed time, if it's present
        //
        _completionTime = -1;
        if (value.hasKey(StringLookup.str("completed_time"))) {
            _completionTime = value.getLong(StringLookup.str("completed_time"));
            _state = EnRouteConstants.TASK_STATE_COMPLETED;
        }

        //
        // parse due time
        //
        _dueTime = value.getLong(StringLookup.str("due_time"));

        //
        // parse destination, if it's present
        //
        GPrimitive destinationData = value.get(StringLookup.str("destination"));
        GPlace destination = null;
        if (destinationData != null) {
            destination = BrirotoFactory.createPlace(
                destinationData.getDouble(StringLookup.str("lat")),
                destinationData.getDouble(StringLookup.str("lng")),
                destinationData.getString(StringLookup.str("name")));
        }
        // 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour; it is not taken from the task's due or
        // start times.
        long ticketDuration = 1 * 60 * 60 * 1000;
        _ticket = BrirotoFactory.createTicket(ticketDuration, null, destination);


        //
        // parse recipient list
        //
        GPrimitive recipientsData = value.get(StringLookup.str("recipients"));
        if (recipientsData != null) {
            for (GPrimitive recipient : recipientsData.getArray()) {
                // Each invite is built from the address alone. A null result is skipped, so the
                // ticket may hold fewer invites than there are recipients.
                GInvite invite = BrirotoFactory.createInvite(0, null, recipient.getString(StringLookup.str("address")));
                if (invite != null) {
                    _ticket.addInvite(invite);
                }
            }
        }

        // parse metadata array
        _metadata = new GVector<GPrimitive>();
        GPrimitive metadataData = value.get(StringLookup.str("metadata"));
        if (metadataData != null) {
            for (GPrimitive m : metadataData.getArray()) {
                _metadata.addElement(m);
            }
        }

        // task phase
        _phase = EnRouteConstants.PHASE_PROPERTY_UNKNOWN();

        // parse foreign_id and card_id
        _foreignId = value.getString(StringLookup.str("foreign_id"));
        _cardId = value.getString(StringLookup.str("card_id"));
    }

    @Override
    public void merge(GTask other)
    {
        // State, description, due time, metadata, ticket and the foreign and card ids are taken
        // from other unconditionally; _id, _startTime and _completionTime are kept.
        _state = other.getState();
        _description = other.getDescription();
        _dueTime = other.getDueTime();
        // Metadata is copied into this task's own vector rather than shared with other.
        _metadata.removeAllElements();
        for (GPrimitive m : other.getMetadata()) {
            _metadata.addElement(m);
        }

        if (other.getOperation() != null) {
            // An existing operation is merged in place, so its identity is kept; a missing one is
            // created empty first. If other has no operation, the current one stays.
            if (_operation == null) {
                _operation = new Operation();
            }

            ((GOperationPrivate) _operation).merge(other.getOperation());
        }

        _ticket = other.getTicket();

        String phase = other.getPhase();
        // Only a known phase overwrites, so merging a freshly parsed task, whose phase is unknown,
        // cannot erase a phase that was set locally.
        if (phase != null && !phase.equals(EnRouteConstants.PHASE_PROPERTY_UNKNOWN())) {
            _phase = other.getPhase();
        }

        _foreignId = other.getForeignId();
        _cardId = other.getCardId();
    }

    public int getState()
    {
        return _state;
    }

    public long getId()
    {
        return _id;
    }

    public GOperation getOperation()
    {
        return _operation;
    }

    public String getDescription()
    {
        return _description;
    }

    public long getDueTime()
    {
        return _dueTime;
    }

    public GTicket getTicket()
    {
        return _ticket;
    }

    public String getPhase()
    {
        return _phase;
    }

    public String getForeignId()
    {
        return _foreignId;
    }

    public GArray<GPrimitive> getMetadata()
    {
        return _metadata;
    }

    public String getCardId()
    {
        return _cardId;
    }

    public void setMetadata(GVector<GPrimitive> metadata)
    {
        _metadata = metadata;
    }

    public void setState(int state)
    {
        _state = state;
    }

    public void setOperation(GOperation operation)
    {
        _operation = operation;
    }

    public void setPhase(String phase)
    {
        _phase = phase;
    }

    private int _state = EnRouteConstants.TASK_STATE_CREATED;
    private long _id;
    private GOperation _operation;
    private String _description;
    private long _dueTime;
    /**
     * -1 when start_time is absent; set only by the constructor.
     */
    private long _startTime;
    /**
     * -1 when completed_time is absent; set only by the constructor.
     */
    private long _completionTime;
    private GTicket _ticket;
    private GVector<GPrimitive> _metadata;
    private String _phase;
    private String _foreignId;
    private String _cardId;
}
