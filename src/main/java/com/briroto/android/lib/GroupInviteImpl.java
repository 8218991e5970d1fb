/*
 * Pairs a group name with an invite so both can be returned together as one GGroupInvite; each is
 * kept exactly as given to the constructor.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupInvite;
import com.briroto.android.api.GInvite;

class GroupInviteImpl implements GGroupInvite
{
    public GroupInviteImpl(String name, GInvite invite)
    {
        _name = name;
        _invite = invite;
    }

    @Override
    public String getGroupName()
    {
        return _name;
    }

    @Override
    public GInvite getInvite()
    {
        return _invite;
    }

    private String _name;
    private GInvite _invite;
}
