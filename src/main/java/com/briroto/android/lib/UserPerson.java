/*
 * Adapts a user object to the person interface by delegating name, normalized name and avatar to
 * the user on every call, so nothing is cached here.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;

/**
 * A person standing for a user of the service. Name and avatar are read from the user each
 * time, so they follow later nickname and avatar changes.
 */
class UserPerson extends PersonBase
{
    public UserPerson(GUserPrivate user)
    {
        _user = user;
    }

    @Override
    public String getName()
    {
        return _user.getNickname();
    }

    @Override
    public String getNormalizedName()
    {
        // The normalized form is derived from the current nickname with PersonBase's static
        // helper, never stored.
        return PersonBase.getNormalizedName(_user.getNickname());
    }

    @Override
    public GImage getAvatar()
    {
        return _user.getAvatar();
    }

    private GUserPrivate _user;
}
