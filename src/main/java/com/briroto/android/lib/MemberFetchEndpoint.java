/*
 * Fetches one member of a group and merges the returned invite code into the local member. Group
 * and user ids are copied at construction into the path groups/<group>/member/<user>. The response
 * handler reads result at depth 1 and invite, time and errors at depth 2 into a fresh member.
 * process passes that member to the group's mergeMember when the result is "ok" and the group
 * still has a briroto. cancel replaces the handler, so a retry starts from empty fields.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

class MemberFetchEndpoint extends ApiRequest
{
    public MemberFetchEndpoint(GBrirotoPrivate briroto, GGroupPrivate group, GGroupMemberPrivate member)
    {
        _group = group;
        _member = member;
        _groupId = group.getId();
        _userId = member.getUserId();
        _response = new MemberFetchResponse();
        responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder output)
    {
        output.append("groups/");
        output.append(_groupId);
        output.append("/member/");
        output.append(_userId);

        return false;
    }

    @Override
    public boolean process()
    {
        if (_response.result.equals("ok"))
        {
            // are we still attached to the group?
            if (null == _group.getBriroto())
            {
                // A group already removed from its manager has no briroto; the fetched data is
                // dropped but the request still counts as handled.
                return true;
            }

            _group.mergeMember(_member, _response.member);
            return true;
        }
        // Any result other than "ok" returns false and nothing is merged.
        return false;
    }

    @Override
    public void cancel()
    {
        _response = new MemberFetchResponse();
        responseHandler = _response;
    }

    private static class MemberFetchResponse extends JsonResponseHandler
    {
        public GGroupMemberPrivate member;

        public MemberFetchResponse()
        {
            // Each handler gets its own member, which collects only the invite code; its user id
            // stays unset.
            member = new GroupMemberImpl();
        }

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
                if (currentKey.equals("invite"))
                {
                    member.setInviteCode(value.ownString(true));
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
                handlerStack.popHandler();
            }
            return true;
        }
    }

    private GGroupPrivate _group;
    private GGroupMemberPrivate _member;
    private String _groupId;
    private String _userId;
    private MemberFetchResponse _response;
}
