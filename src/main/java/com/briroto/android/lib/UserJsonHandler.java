/*
 * Fills a group string and a new user from one JSON record while the parser pushes its events into
 * this handler. startPair stores the current key, and primitive() files each value by that key and
 * by the level passed in: "group" at level 2, and "id", "name" and "avatar" at level 3. When the
 * object at the construction depth closes, the handler pops itself off the handler stack.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class UserJsonHandler extends JsonHandlerBasic
{
    public UserJsonHandler(GJsonHandlerStack handlerStack, int depth)
    {
        _handlerStack = handlerStack;
        _depth = depth;

        user = new UserImpl();
    }

    //========================
    // GJsonHandler Overloads
    //========================

    @Override
    public boolean startPair(int source, String name)
    {
        // Every primitive is matched against the key stored here, so values at other levels, or
        // under keys not listed, are ignored.
        _pairName = name;
        return true;
    }

    @Override
    public boolean primitive(int source, GJsonPrimitive primitive)
    {
        switch (source)
        {
            case 2:
                if (_pairName.equals("group"))
                {
                    group = primitive.ownString(true);
                }
                break;

            case 3:
                if (_pairName.equals("id"))
                {
                    user.setId(primitive.ownString(true));
                }
                else
                if (_pairName.equals("name"))
                {
                    user.setNicknameCore(primitive.ownString(false));
                }
                else
                if (_pairName.equals("avatar"))
                {
                	((GImagePrivate)user.getAvatar()).setUrl(primitive.ownString(false));
                }
                break;
        }
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        // Nested objects at other levels close without effect; only the end of the object at
        // _depth pops the handler.
        if (level == _depth)
        {
            _handlerStack.popHandler();
        }
        return true;
    }

    @Override
    public boolean endPair(int level)
    {
        return true;
    }

    //========================
    // Public Properties
    //========================

    public String group;
    public GUserPrivate user;

    //========================
    // Private Properties
    //========================

    private GJsonHandlerStack _handlerStack;
    private int _depth;
    private String _pairName;
}
