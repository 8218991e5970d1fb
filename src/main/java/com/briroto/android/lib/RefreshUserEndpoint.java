/*
 * Fetches a user's profile and parses it into a separate scratch user. Only a response whose
 * result is "ok" is merged into the real user. The response handler is installed as the base
 * class's responseHandler at construction, and the parser feeds it values by depth. process() then
 * checks the parsed result before touching the user.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Fetches a user's profile: GET users/{id}. The body holds the profile (id, name, avatar), which
 * is merged into the user, so listeners hear of what changed.
 */
class RefreshUserEndpoint extends ApiRequest
{
    public RefreshUserEndpoint(GBrirotoPrivate briroto, GUserPrivate user)
    {
        _briroto = briroto;
        _user = user;
        // The id is captured now, so the URL stays the same even if the user object changes before
        // the request is sent.
        _userId = user.getId();
        _response = new UserResponse();
        // The base class parses the response through responseHandler, so it must point at
        // _response for process() to see the parsed fields.
        responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/");
        // The id is URL-encoded because it becomes part of the path.
        url.append(Helpers.urlEncode(_userId));
        return false;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean process()
    {
        // Any result other than "ok" leaves the real user untouched, because everything parsed so
        // far lives only in _response.profile.
        if (!_response.result.equals("ok"))
        {
            return false;
        }
        // The scratch profile is merged into the user, with the instance passed along to the
        // merge.
        _user.merge(_response.profile, _briroto);
        return true;
    }

    @Override
    public void cancel()
    {
        // A fresh handler replaces the old one, so values parsed before the cancel cannot reach
        // process(), and both fields are swapped together to keep them pointing at the same
        // object.
        _response = new UserResponse();
        responseHandler = _response;
    }

    /**
     * Reads result at depth 1; time, error, error_detail and the profile at depth 2.
     */
    private static class UserResponse extends JsonResponseHandler
    {
        public UserResponse()
        {
            // A scratch user that collects the parsed fields until process() decides whether to
            // merge them.
            profile = new UserImpl();
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            // At depth 1 only the "result" key is read. Every other value at that depth, and every
            // key not listed at depth 2, is skipped, and the method still returns true.
            if ((1 == depth) && currentKey.equals("result"))
            {
                result = value.ownString(true);
            }
            else if (2 == depth)
            {
                if (currentKey.equals("time"))
                {
                    _time = value.getLong();
                }
                else if (currentKey.equals("error"))
                {
                    error = value.ownString(true);
                }
                else if (currentKey.equals("error_detail"))
                {
                    errorDetail = value.ownString(false);
                }
                else if (currentKey.equals("id"))
                {
                    profile.setId(value.ownString(true));
                }
                else if (currentKey.equals("name"))
                {
                    profile.setNicknameCore(value.ownString(false));
                }
                else if (currentKey.equals("avatar"))
                {
                    ((GImagePrivate)profile.getAvatar()).setUrl(value.ownString(false));
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            if (1 == depth)
            {
                // When the depth 1 object closes, this handler removes itself from the handler
                // stack.
                handlerStack.popHandler();
            }
            return true;
        }

        public GUserPrivate profile;
    }

    private GBrirotoPrivate _briroto;
    private GUserPrivate _user;
    private String _userId;
    private UserResponse _response;
}
