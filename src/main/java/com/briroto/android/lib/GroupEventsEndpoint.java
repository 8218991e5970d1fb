/*
 * Fetches a group's changes since its stored events marker and applies them to that group. The
 * response handler reads the top-level result. Depending on the "type" value at depth 2, it pushes
 * either a GroupFetchParser for a full group snapshot or an EventListParser for incremental events
 * onto the shared handler stack. process then applies the snapshot through
 * GroupSyncRequest.applyGroupResponse, or replays the events as member joins, leaves and invite
 * updates and advances the group's marker. cancel swaps in a fresh handler, so a later attempt
 * parses from empty fields.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class GroupEventsEndpoint extends ApiRequest
{
    public GroupEventsEndpoint(GBrirotoPrivate briroto, GGroupPrivate group)
    {
        _briroto = briroto;
        _group = group;
        _groupId = group.getId();
        // The marker is read once here. The request therefore asks for events after the value held
        // when it was built, even if the group's marker changes before it runs.
        _eventsNext = group.getEventsNext();
        _response = new GroupEventsResponse();
        responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder output)
    {
        output.append("groups/");
        output.append(_groupId);
        // For group "g1" with marker 42 the path is groups/g1/events?next=42.
        output.append("/events?next=");
        output.append(_eventsNext);

        return true;
    }

    @Override
    public boolean process()
    {
        // Only an "ok" result is applied. A response whose type is neither "group" nor "events"
        // has its result rewritten to "failure" by the handler, so process returns false.
        if (_response.result.equals("ok"))
        {
            // The snapshot is checked first, so if both parsers had been created the event list
            // would be ignored.
            if (null != _response.groupParser)
            {
                GroupSyncRequest.applyGroupResponse(_briroto, _group, _response.groupParser);
            }
            else if (null != _response.eventsParser)
            {
                applyEvents(_response.eventsParser);
            }
            return true;
        }
        return false;
    }

    @Override
    public void cancel()
    {
        _response = new GroupEventsResponse();
        responseHandler = _response;
    }

    private void applyEvents(EventListParser parser)
    {
        // are we still attached to the group?
        if (null == _group.getBriroto())
        {
            // A group already removed from the manager has no briroto. Its events are dropped and
            // the marker stays unchanged.
            return;
        }

        // update next events marker
        _group.setEventsNext(parser.next);

        // apply the updates on group members
        GVector<EventListParser.GroupEventRecord> events = parser.events;
        // Events are replayed in the order listed. For example, a join followed by a leave for the
        // same user ends with that member removed. Types other than join, leave, invite and swap
        // are skipped.
        int count = events.size();
        for (int ii = 0; ii < count; ++ii)
        {
            EventListParser.GroupEventRecord evt = events.elementAt(ii);
            if (evt.type.equals("join"))
            {
                Debug.log(3, "[GroupEvent.join] Group: " + _groupId + " User: " + evt.memberId + " Invite: " + evt.inviteCode);

                GGroupMemberPrivate member = (GGroupMemberPrivate)_group.findMemberByUserId(evt.memberId);
                if (null != member)
                {
                    _group.mergeMember(member, evt.inviteCode);
                    continue;
                }
                member = new GroupMemberImpl();
                member.setUserId(evt.memberId);
                member.setInviteCode(evt.inviteCode);
                // A join adds a new member only when no member with the same user id exists.
                _group.addMember(member);
            }
            else if (evt.type.equals("leave"))
            {
                Debug.log(3, "[GroupEvent.leave] Group: " + _groupId + " User: " + evt.memberId);

                GGroupMemberPrivate member = (GGroupMemberPrivate)_group.findMemberByUserId(evt.memberId);
                // A leave for a user id with no matching member is ignored.
                if (null != member)
                {
                    _group.removeMember(member);
                }
            }
            else if (evt.type.equals("invite") || evt.type.equals("swap"))
            {
                Debug.log(3, "[GroupEvent." + evt.type + "] Group: " + _groupId + " User: " + evt.memberId + " Invite: " + evt.inviteCode);

                // Invite and swap events take the same path as a join: an unknown user id becomes
                // a new member carrying the event's invite code, and a known one is merged with
                // that code.
                GGroupMemberPrivate member = (GGroupMemberPrivate)_group.findMemberByUserId(evt.memberId);
                if (null == member)
                {
                    GGroupMemberPrivate newMember = new GroupMemberImpl();
                    newMember.setUserId(evt.memberId);
                    newMember.setInviteCode(evt.inviteCode);
                    _group.addMember(newMember);
                }
                else
                {
                    _group.mergeMember(member, evt.inviteCode);
                }
            }
        }
    }

    /**
     * Reads the response envelope: result at depth 1, and type, time and error fields at depth 2.
     * The "type" value picks which nested parser takes over the remaining keys by sharing this
     * handler's stack.
     */
    private static class GroupEventsResponse extends JsonResponseHandler
    {
        public GroupFetchParser groupParser;

        public EventListParser eventsParser;

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            switch (depth)
            {
                case 1:
                    if (currentKey.equals("result"))
                    {
                        result = value.ownString(true);
                    }
                    break;
                case 2:
                    if (currentKey.equals("type"))
                    {
                        String type = value.getString(true);
                        if (type.equals("group"))
                        {
                            // Close depth 2 makes the group parser pop itself when the object
                            // holding it ends, the same depth at which EventListParser pops.
                            // Passing this handler's stack lets the nested parser hand control
                            // back here.
                            groupParser = new GroupFetchParser(2);
                            groupParser.handlerStack = handlerStack;
                            handlerStack.pushHandler(groupParser);
                        }
                        else if (type.equals("events"))
                        {
                            eventsParser = new EventListParser();
                            eventsParser.handlerStack = handlerStack;
                            handlerStack.pushHandler(eventsParser);
                        }
                        else
                        {
                            // An unrecognised type marks the response as failed with error
                            // "group", so process applies nothing.
                            result = Helpers.staticString("failure");
                            error = Helpers.staticString("group");
                        }
                    }
                    else if (currentKey.equals("time"))
                    {
                        _time = value.getLong();
                    }
                    else if (currentKey.equals("error"))
                    {
                        error = value.ownString(true);
                    }
                    else if (currentKey.equals("error_detail"))
                    {
                        errorDetail = value.ownString(true);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            if (1 == depth)
            {
                // Popping at the top-level close returns the stack to the handler that was active
                // before this one.
                handlerStack.popHandler();
            }
            return true;
        }
    }

    private GBrirotoPrivate _briroto;
    private GGroupPrivate _group;
    private String _groupId;
    private GroupEventsResponse _response;
    private long _eventsNext;
}
