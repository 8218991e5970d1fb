/*
 * The nickname is read when the request is built, not when it is sent, so the URL carries the
 * nickname as it was at construction. process() marks the nickname synced on "ok". On refusal it
 * restores the previous name only if the user's nickname still equals the one sent, then raises
 * event 3 so listeners see the restored value.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Sends the user's nickname to the server: POST users/self/update?name={nickname}. name
 * is the nickname the user had before and value the change made ("set"). Once the server takes
 * it the nickname counts as synced; if the server refuses it, the previous nickname comes back.
 */
class ModifyUserEndpoint extends ApiRequest
{
    public ModifyUserEndpoint(GBrirotoPrivate briroto, GUserPrivate user, String name, String value)
    {
        _briroto = briroto;
        _user = user;
        _previousName = name;
        _change = value;
        _nickname = user.getNickname();
        _response = new EchoResponse();
        responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/self/update?name=");
        // The nickname is URL-encoded because it is free text, and spaces or ampersands would
        // otherwise break the query.
        url.append(Helpers.urlEncode(_nickname));
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean process()
    {
        if (_response.result.equals("ok"))
        {
            _user.setNicknameSynced(true);
            return true;
        }

        Debug.log(4, "[ModifyUserEndpoint] " + _change + " of the nickname refused: " + _response.error);

        // Only a nickname that wasn't changed again meanwhile goes back.
        if (Helpers.safeEquals(_user.getNickname(), _nickname) && !Helpers.isEmpty(_previousName))
        {
            _user.setNicknameCore(_previousName);
            _user.setNicknameSynced(true);
            _user.eventsOccurred(_briroto, 3, 1, _user);
        }
        return false;
    }

    @Override
    public void cancel()
    {
        _response = new EchoResponse();
        responseHandler = _response;
    }

    private GBrirotoPrivate _briroto;
    private GUserPrivate _user;
    private String _previousName;
    private String _change;
    private String _nickname;
    private EchoResponse _response;
}
