/*
 * Streams a JSON event list into GroupEventRecord objects. It reads the "next" marker at depth 2
 * and opens a fresh record for each object at depth 4. It fills that record's type, member and
 * invite fields, and keeps the record when the object closes only if its type is non-empty. When
 * the depth 2 object closes, it pops itself off the shared handler stack, handing parsing back to
 * the handler that pushed it.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class EventListParser extends JsonResponseHandler
{
    public static class GroupEventRecordImpl extends GroupEventRecord
    {
    }

    public static class GroupEventRecord implements GCommon
    {
        public String type;
        public String memberId;
        public String inviteCode;
    }

    public EventListParser()
    {
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        switch (depth)
        {
            default:
                break;
            case 2:
                if (currentKey.equals("next"))
                {
                    next = value.getLong();
                }
                break;
            case 4:
                if (currentKey.equals("type"))
                {
                    currentEvent.type = value.ownString(true);
                }
                else if (currentKey.equals("member"))
                {
                    currentEvent.memberId = value.ownString(true);
                }
                else if (currentKey.equals("invite"))
                {
                    currentEvent.inviteCode = value.ownString(true);
                }
                break;
        }

        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        // Each depth 4 object starts a new record, so fields from one event never carry into the
        // next. The invite code starts at Helpers.emptyString(), so an event without an "invite"
        // key still has a code assigned.
        if (4 == depth)
        {
            currentEvent = new GroupEventRecordImpl();
            currentEvent.inviteCode = Helpers.emptyString();
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        switch (depth)
        {
            default:
                break;
            case 2:
                handlerStack.popHandler();
                break;
            case 4:
                // Only records with a non-empty type are kept, so consumers such as
                // GroupEventsEndpoint can call equals on the type directly.
                if (!Helpers.isEmpty(currentEvent.type))
                {
                    events.addElement(currentEvent);
                }
                break;
        }

        return true;
    }

    public long next = 0;
    public GVector<GroupEventRecord> events = new GVector<GroupEventRecord>();

    private GroupEventRecord currentEvent;
}
