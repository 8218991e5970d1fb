/*
 * Builds a user and a ticket from one invite record while the JSON parser pushes its events into
 * this handler. startPair stores the current key, and primitive() files each value by that key and
 * by the level passed in: level 2 holds reference, level 3 holds user and ticket fields, and level
 * 4 holds fields of a nested place or recipient. startObject and endObject bracket each level-4
 * object, turning it into the ticket's destination or an added invite. When the object at the
 * construction depth closes, the handler pops itself off the handler stack.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class InviteJsonHandler extends JsonHandlerBasic
{
    public InviteJsonHandler(GJsonHandlerStack handlerStack, int depth)
    {
        _handlerStack = handlerStack;
        _depth = depth;

        user = new UserImpl();
        ticket = new TicketImpl(false);

        _inDestination = false;
        _inRecipient = false;
        // NaN marks a coordinate as unset until a "lat" or "lng" value arrives.
        _lat = Double.NaN;
        _lng = Double.NaN;
    }

    //========================
    // GJsonHandler Overloads
    //========================

    @Override
    public boolean startPair(int source, String name)
    {
        _pairName = name;
        return true;
    }

    @Override
    public boolean primitive(int source, GJsonPrimitive primitive)
    {
        switch (source)
        {
            case 2:
                if (_pairName.equals("reference"))
                {
                    // The same key name means different things at different levels; for example,
                    // "name" at level 3 sets the user's nickname, while at level 4 it sets the
                    // place or recipient name.
                    reference = primitive.ownString(true);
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
                else
                if (_pairName.equals("duration"))
                {
                    ticket.setDuration(primitive.getLong());
                }
                else
                if (_pairName.equals("end_time"))
                {
                    // An "end_time" value is passed to the ticket as its expire time; "duration"
                    // is set separately, so a record may carry either or both.
                    ticket.setExpireTime(primitive.getLong(), true);
                }
                else
                if (_pairName.equals("message"))
                {
                    ticket.setMessage(primitive.ownString(false));
                }
                break;

            case 4:
                if (_pairName.equals("name"))
                {
                    _name = primitive.ownString(false);
                }
                else
                if (_pairName.equals("lat"))
                {
                    _lat = primitive.getDouble();
                }
                else
                if (_pairName.equals("lng"))
                {
                    _lng = primitive.getDouble();
                }
                else
                if (_pairName.equals("type"))
                {
                    type = primitive.ownString(true);
                }
                else
                if (_pairName.equals("address"))
                {
                    address = primitive.ownString(false);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean startObject(int level)
    {
        // Only level-4 objects are tracked; objects at other levels pass through unchanged.
        if (4 == level)
        {
            // _name, _lat, _lng, type and address are cleared at each level-4 object, so an
            // object missing them does not reuse the previous object's values.
            _name = null;
            _lat = Double.NaN;
            _lng = Double.NaN;
            type = null;
            address = null;

            // The flag is chosen by the key that owns this object. Under any other key both flags
            // keep their earlier values, so that object's end is handled as whichever kind was
            // last seen.
            if (_pairName.equals("destination"))
            {
                _inDestination = true;
                _inRecipient = false;
            }
            else
            if (_pairName.equals("recipient"))
            {
                _inDestination = false;
                _inRecipient = true;
            }
        }
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        if (4 == level)
        {
            if (_inDestination)
            {
                // Missing "lat" or "lng" keys leave NaN in the place, and a missing "name" leaves
                // null.
                ticket.setDestination(new LocationPlace(_lat, _lng, _name));
            }
            else
            if (_inRecipient)
            {
                // A recipient without a "type" key passes null to InviteImpl.parseType; the invite
                // is built with null as its second argument and with the recipient's name and
                // address.
                int inviteType = InviteImpl.parseType(type);
                InviteImpl invite = new InviteImpl(inviteType, null, _name, address);
                ticket.addInvite(invite);
            }
        }
        else
        if (level == _depth)
        {
            // Popping at the handler's own depth ends its part of the parse; closing deeper
            // objects does not pop it.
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

    public String reference;
    public GUserPrivate user;
    public GTicketPrivate ticket;

    //========================
    // Private Properties
    //========================

    private GJsonHandlerStack _handlerStack;
    private int _depth;
    private String _pairName;
    private String _name;
    private String type;
    private String address;
    private boolean _inDestination;
    private boolean _inRecipient;
    private double _lat;
    private double _lng;
}
