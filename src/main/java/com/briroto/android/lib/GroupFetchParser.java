/*
 * Parses a group snapshot from JSON. It reads result at depth 1, group fields such as the events
 * marker, public flag, name, time and errors at depth 2, and member objects at depth 4. Each
 * member object is collected into members when it carries a non-empty user id. The parser pops
 * itself from the shared handler stack when the object at its close depth ends. The no-argument
 * form uses depth 1 for a top-level response; the int form lets a parent such as the group events
 * response embed it at depth 2.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonToken;

class GroupFetchParser extends JsonResponseHandler
{
    public GroupFetchParser()
    {
        _closeDepth = 1;
        eventsNext = 0;
        isPublic = false;
        members = new GVector<GGroupMemberPrivate>();
    }

    public GroupFetchParser(int depth)
    {
        _closeDepth = depth;
        eventsNext = 0;
        isPublic = false;
        members = new GVector<GGroupMemberPrivate>();
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        switch (depth)
        {
        case DEPTH_MEMBER:
            if (currentKey.equals("id"))
            {
                _member.setUserId(value.ownString(true));
            }
            else if (currentKey.equals("invite"))
            {
                String inviteCode = value.ownString(true);
                // Invite codes read here pass through TicketCode.cleanupInviteCode before being
                // stored on the member.
                inviteCode = TicketCode.cleanupInviteCode(inviteCode);
                _member.setInviteCode(inviteCode);
            }
            break;
        case 2:
            if (currentKey.equals("events"))
            {
                eventsNext = value.getLong();
            }
            else if (currentKey.equals("public"))
            {
                isPublic = value.getBool();
            }
            else if (currentKey.equals("name"))
            {
                // The name is taken only when the value is a string. Otherwise _name keeps its
                // previous value.
                if (JsonToken.STRING == value.getType())
                {
                    _name = value.ownString(false);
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
        case 1:
            if (currentKey.equals("result"))
            {
                result = value.ownString(true);
            }
            break;
        default:
            break;
        }

        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        if (DEPTH_MEMBER == depth)
        {
            // A new member is created at each depth 4 start, so values from one member object
            // never leak into the next.
            _member = new GroupMemberImpl();
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        // The close-depth check comes first, so a close depth of 4 would end parsing at the first
        // member object instead of collecting it.
        if (depth == _closeDepth)
        {
            handlerStack.popHandler();
        }
        else if (DEPTH_MEMBER == depth)
        {
            // Member objects without a user id are discarded.
            if (!Helpers.isEmpty(_member.getUserId()))
            {
                members.addElement(_member);
            }
        }
        return true;
    }

    public long eventsNext;
    public boolean isPublic;
    public String _name;
    public GVector<GGroupMemberPrivate> members;

    private int _closeDepth;
    private GGroupMemberPrivate _member;

    /**
     * Depth of member objects, shared by primitive, startObject and endObject so all three agree
     * on which objects are members.
     */
    private static final int DEPTH_MEMBER = 4;
}
