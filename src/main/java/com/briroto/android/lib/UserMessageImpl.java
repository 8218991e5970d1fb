/*
 * Pairs a user with one message row; the constructor keeps both references and each getter hands
 * its own back unchanged.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GUser;

class UserMessageImpl implements GUserMessage
{
    public UserMessageImpl(GUser user, GDataRow message)
    {
        this.user = user;
        this.message = message;
    }

    @Override
    public GUser getUser()
    {
        return user;
    }

    @Override
    public GDataRow getMessage()
    {
        return message;
    }

    private GUser user;
    private GDataRow message;
}
