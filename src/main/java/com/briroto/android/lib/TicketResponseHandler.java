/*
 * Parses a ticket response into a new user and ticket by pushing child handlers onto a shared
 * handler stack, choosing each one by nesting depth and the current pair key. At depth 2 this
 * handler reads "next" and "reference" itself. At depth 3 it pushes TicketParser for "reply",
 * PropertyHandler for "properties" or "data", InviteHandler for "recipients" and LocationHandler
 * for "location". Each child writes into this object's public fields and pops itself when its own
 * array or object closes. Callers read parsedTicket, user, the property and invite vectors and the
 * has* flags once parsing ends.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.lib.json.JsonToken;

////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
class TicketResponseHandler extends JsonHandlerBasic
{
    /**
     * Filled only by PropertyHandler, from the standard "name", "avatar" and "owner" properties.
     */
    public GUserPrivate user;
    /**
     * Receives next, typed recipients, decoded location points and the values of standard
     * properties.
     */
    public GTicketPrivate parsedTicket;
    /**
     * Set only when a "reply" object appears at depth 3, and null otherwise.
     */
    public GTicketPrivate replyTicket;
    public String reference;
    public GVector<GDataRow> properties;
    public GVector<GDataRow> clearedProperties;
    /**
     * Recipients that arrived without a "type" key. These are listed as removals, not added to
     * parsedTicket.
     */
    public GVector<GInvite> removedInvites;
    /**
     * True when the property array was keyed "properties" rather than "data". If both keys appear,
     * the later one decides.
     */
    public boolean isProperties;
    /**
     * This and the other has* flags are set only when the matching standard property (partner id
     * 0) arrives cleared. A property that has a value is stored in parsedTicket instead.
     */
    public boolean hasMessage;
    public boolean hasDestination;
    /**
     * Set by a cleared "app" property, because the app profile is what parsedTicket stores as its
     * owner.
     */
    public boolean hasOwner;
    public boolean hasEta;
    public boolean hasRoute;
    public boolean hasTravelMode;

    /**
     * depth is the level at which this handler's own object closes, and endObject pops the handler
     * there.
     */
    public TicketResponseHandler(GJsonHandlerStack handler_stack, int depth)
    {
        // Initialize parent
        super();

        // Save off data
        _handlerStack = handler_stack;
        _depth = depth;

        // Initialize data
        user = new UserImpl();
        parsedTicket = new TicketImpl(true);
        isProperties = false;
        hasMessage = false;
        hasDestination = false;
        hasOwner = false;
        hasEta = false;
        hasRoute = false;
        hasTravelMode = false;
        properties = new GVector<GDataRow>();
        clearedProperties = new GVector<GDataRow>();
        removedInvites = new GVector<GInvite>();
    }

    /**
     * Only the latest key is kept, and primitive, startObject and startArray branch on it.
     */
    @Override
    public boolean startPair(int depth, String key)
    {
        // Store key for future processing
        _key = key;

        // Keep parsing
        return true;
    }

    /**
     * Only pairs at depth 2 are read here. Deeper values either go to a pushed child handler or
     * are ignored.
     */
    @Override
    public boolean primitive(int depth, GJsonPrimitive  value)
    {
        // Switch on location
        if (2 == depth)
        {
            // Switch on key
            if (_key.equals("next"))
            {
                // Save off next
                parsedTicket.setNext(value.getLong());
            }
            else if (_key.equals("reference"))
            {
                // Save off reference
                reference = value.ownString(true);
            }
        }

        // Keep parsing
        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        // Switch on location
        if (3 == depth)
        {
            // Switch on key
            if (_key.equals("reply"))
            {
                // Create a reply ticket
                replyTicket = new TicketImpl(false);

                // Setup ticket parser
                TicketParsers.TicketParser parser = new TicketParsers.TicketParser(_handlerStack, replyTicket);

                // Set the depth level for when the object ends
                _handlerStack.pushHandler(parser, 1);
            }
        }

        // Keep parsing
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        // A nested object that closes at any other depth leaves this handler on the stack.
        if (depth == _depth)
        {
            _handlerStack.popHandler();
        }

        return true;
    }

    @Override
    public boolean startArray(int depth)
    {
        // Switch on location
        if (3 == depth)
        {
            // Switch on key
            if (_key.equals("properties") || _key.equals("data"))
            {
                // One branch serves both keys, so the flag records which key opened the array.
                isProperties = _key.equals("properties");
                // PropertyHandler is pushed with a depth argument of 1 and tests depths 1 and 2
                // itself. InviteHandler and LocationHandler instead receive the depth seen here.
                _handlerStack.pushHandler(new PropertyHandler(_handlerStack, Helpers.wrapThis(this)), 1);
            }
            else if (_key.equals("recipients"))
            {
                // Recipient objects sit at depth 4, one level below this array.
                _handlerStack.pushHandler(new InviteHandler(_handlerStack, depth, Helpers.wrapThis(this)));
            }
            else if (_key.equals("location"))
            {
                // The "location" array holds one inner array per point, and LocationHandler
                // appends each point to parsedTicket's track.
                _handlerStack.pushHandler(new LocationHandler(_handlerStack, depth, Helpers.wrapThis(this)));
            }
        }

        // Keep parsing
        return true;
    }

    //===============================================================================================
    // Private implementation
    //===============================================================================================

    private static class InviteHandler extends JsonHandlerBasic
    {
        /**
         * depth is the level of the recipients array, and endArray pops the handler when that
         * array closes.
         */
        public InviteHandler(GJsonHandlerStack handler_stack, int depth, TicketResponseHandler parent)
        {
            // Initialize parent
            super();

            // Save off data
            _handlerStack = handler_stack;
            _parent = parent;
            _depth = depth;
        }

        @Override
        public boolean startObject(int depth)
        {
            // Switch on location
            if (4 == depth)
            {
                // Each recipient object starts a new invite and clears _hasType, so one
                // recipient's type does not carry into the next.
                _invite = new InviteImpl();
                _hasType = false;
            }

            // Keep parsing
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Switch on location
            if (4 == depth)
            {
                // Add invite to parent ticket or remove it from parent's list of invites
                if (_hasType)
                {
                    // A recipient with a type is an addition to the parsed ticket.
                    _parent.parsedTicket.addInviteCore(_invite);
                }
                else
                {
                    // A recipient with only an id is a removal. For example, {"id":7} alone ends
                    // up in removedInvites.
                    _parent.removedInvites.addElement(_invite);
                }

                // No longer have an invite to work with
                _invite = null;
            }

            return true;
        }

        @Override
        public boolean startPair(int depth, String key)
        {
            // Store key for future processing
            _key = key;

            // Keep parsing
            return true;
        }

        /**
         * Keys other than id, type, subtype, name and address are ignored. The numeric id becomes
         * the invite's code string.
         */
        @Override
        public boolean primitive(int depth, GJsonPrimitive  value)
        {
            // Switch on location
            if (4 == depth)
            {
                // Switch on key
                if (_key.equals("id"))
                {
                    // Save off id as code
                    long id = value.getLong();
                    _invite.setCode(Helpers.toString(id));
                }
                else if (_key.equals("type"))
                {
                    // Save off type
                    String type = value.getString(true);
                    // The type string is mapped to an int by InviteImpl.parseType. Setting
                    // _hasType marks this recipient as an addition.
                    int invite_type = InviteImpl.parseType( type );
                    _invite.setType(invite_type);
                    _hasType = true;
                }
                else if (_key.equals("subtype"))
                {
                    // Save off sub type
                    _invite.setSubtype(value.ownString(false));
                }
                else if (_key.equals("name"))
                {
                    // Save off name
                    _invite.setName(value.ownString(false));
                }
                else if (_key.equals("address"))
                {
                    // Save off address
                    _invite.setAddress(value.ownString(false));
                }
            }

            // Keep parsing
            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            if (_depth == depth)
            {
                _handlerStack.popHandler();
            }

            return true;
        }

        private GJsonHandlerStack _handlerStack;
        private TicketResponseHandler _parent;
        private String _key;
        private int _depth;
        private GInvitePrivate _invite;
        private boolean _hasType;
    }

    /**
     * Decodes each point of a location array into eight long columns. The values are delta-coded:
     * each non-null value is added to its column's running total from the previous point.
     */
    private static class LocationHandler extends JsonHandlerBasic
    {
        public LocationHandler(GJsonHandlerStack handler_stack, int depth, TicketResponseHandler parent)
        {
            // Initialize parent
            super();

            // Save off data
            _handlerStack = handler_stack;
            _parent = parent;
            // Points are appended directly to the parsed ticket's own track.
            _track = (GTrackPrivate)parent.parsedTicket.getTrack();
            _depth = depth;
            _index = 0;

            // Initialize array
            for( int ii=0; ii<8; ++ii )
            {
                // Running totals start at zero, so the first point's values are read as absolute.
                _previous[ii] = 0;
            }
        }

        /**
         * Values past the eighth in a point are skipped, and _index still counts them, so the
         * extra values don't shift the columns.
         */
        @Override
        public boolean primitive(int depth, GJsonPrimitive  value)
        {
            // Only the first 8 values of a location are used
            if (_index < 0 || _index >= _values.length)
            {
                return true;
            }

            // A null value stores the missing-value marker and resets that column, so the
            // next value in the column is read as absolute.
            if (JsonToken.NULL == value.getType())
            {
                // This marker becomes NaN for columns 3 to 7 when the point is built.
                _values[_index] = 268435455L;
                _previous[_index] = 0;
                _index++;
            }
            else
            {
                // For example, time values 1000, 5 and 5 in three successive points decode to
                // 1000, 1005 and 1010.
                long data = _previous[_index] + value.getLong();
                _values[_index] = data;
                _previous[_index] = data;
                _index++;
            }
            return true;
        }

        @Override
        public boolean startArray(int depth)
        {
            // Each inner point array restarts at column 0, while _previous carries across points.
            _index = 0;
            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            // Inner point arrays close at depth 4, and the outer array closes at _depth.
            if (4 == depth)
            {
                // Short points are padded with the marker. A point with three values gets columns
                // 3 to 7 marked, and those are stored as NaN.
                while( _index < 8 )
                {
                    // For example, latitude 37774900 becomes 37.7749, and a column-3 value of 1250
                    // becomes 12.5f.
                    _values[_index++] = 268435455L;
                }

                // Missing values are marked with 268435455 and become NaN
                _track.addCore( new Location( _values[0], // time
                                              _values[1] / 1e6, // latitude; scaled back to floating point
                                              _values[2] / 1e6, // longitude; scaled back to floating point
                                              268435455L == _values[3] ? Float.NaN : _values[3]/100.0f, // scaled back to floating point
                                              268435455L == _values[4] ? Float.NaN : _values[4],
                                              268435455L == _values[5] ? Float.NaN : _values[5],
                                              268435455L == _values[6] ? Float.NaN : _values[6],
                                              268435455L == _values[7] ? Float.NaN : _values[7] ));
            }

            else if (_depth == depth)
            {
                _handlerStack.popHandler();
            }

            return true;
        }

        private GJsonHandlerStack _handlerStack;
        private TicketResponseHandler _parent;
        private GTrackPrivate _track;
        private int _index;
        private int _depth;
        private long[] _values = new long[8];
        private long[] _previous = new long[8];
    }

    /**
     * Reads property objects with keys t (time), pid (partner id), n (name) and v (value). The v
     * value is captured by a pushed JsonSerializer.PrimitiveHandler and passed to handleValue when
     * the object closes.
     */
    public static class PropertyHandler extends JsonResponseHandler
    {
        public PropertyHandler(GJsonHandlerStack handler_stack, TicketResponseHandler parent)
        {
            // Initialize parent
            super();

            // Save off data
            handlerStack = handler_stack;
            _parent = parent;
        }

        public PropertyHandler()
        {
        }

        /**
         * Called from endObject after the whole property object has been read, so the order of t,
         * pid, n and v inside it does not matter. A null primitive adds no row.
         */
        public void handleValue(GPrimitive primitive)
        {
            if (primitive == null)
            {
                return;
            }

            // time and name come from the current object's pairs. If t or n is absent, they keep
            // the previous property's values.
            DataRow row = new DataRow(time, partnerId, name, primitive);

            // A value of type 64 marks a cleared property
            boolean cleared_property = (64 == primitive.type());

            if (cleared_property)
            {
                _parent.clearedProperties.addElement(row);
            }
            else
            {
                _parent.properties.addElement(row);
                // Rows that carry a value are also written into parsedTicket's property data, so
                // it holds the received values.
                _parent.parsedTicket.setPropertyData(row);
            }

            // Parse the property only if it's a standard partner/Briroto property
            if ((0 == partnerId))
            {
                // Standard properties are partner id 0. Cleared ones only raise a has* flag, while
                // ones with a value are decoded into parsedTicket or user below.
                if (cleared_property)
                {
                    // Remember which standard properties were cleared
                    if (name.equals("message"))
                    {
                        _parent.hasMessage = true;
                    }
                    else if (name.equals("destination"))
                    {
                        _parent.hasDestination = true;
                    }
                    else if (name.equals("app"))
                    {
                        _parent.hasOwner = true;
                    }
                    else if (name.equals("eta"))
                    {
                        _parent.hasEta = true;
                    }
                    else if (name.equals("route"))
                    {
                        _parent.hasRoute = true;
                    }
                    else if (name.equals("travel_mode"))
                    {
                        _parent.hasTravelMode = true;
                    }
                }
                else
                {
                    // Switch on name
                    if (name.equals("end_time"))
                    {
                        // Save off expiration time
                        _parent.parsedTicket.setExpireTime(primitive.getLong(), true);
                    }
                    else if (name.equals("message"))
                    {
                        // Save off message
                        _parent.parsedTicket.setMessage(primitive.getString());
                    }
                    else if (name.equals("destination"))
                    {
                        // Parse destination object
                        double lat = primitive.getDouble(Helpers.staticString("lat"));
                        // A destination value is an object with lat, lng and name fields.
                        double lng = primitive.getDouble(Helpers.staticString("lng"));
                        // This local name hides the field only inside this branch, and the
                        // property name has already been matched.
                        String name = primitive.getString(Helpers.staticString("name"));
                        LocationPlace destination = new LocationPlace(lat, lng, name);

                        // Save off the destination
                        _parent.parsedTicket.setDestination(destination);
                    }
                    else if (name.equals("app"))
                    {
                        // Parse app object
                        String id = primitive.getString(Helpers.staticString("id"));
                        String name = primitive.getString(Helpers.staticString("name"));
                        String icon = primitive.getString(Helpers.staticString("icon"));
                        AppProfileImpl profile = new AppProfileImpl(id, name, icon);

                        // Save off the app info
                        _parent.parsedTicket.setOwner(profile);
                    }
                    else if (name.equals("eta"))
                    {
                        // Parse eta object
                        long eta = primitive.getLong(Helpers.staticString("eta"));
                        // An eta_ts of 0 falls back to the property's t. For example, eta 600,
                        // eta_ts 0 and t 5000 store timestamp 5000.
                        long eta_ts = primitive.getLong(Helpers.staticString("eta_ts"));

                        // Save off the eta info
                        _parent.parsedTicket.setEta((0 == eta_ts) ? time : eta_ts, eta);
                    }
                    else if (name.equals("route"))
                    {
                        // Parse route object
                        int src = (int)primitive.getLong(Helpers.staticString("src"));
                        int dist = (int)primitive.getLong(Helpers.staticString("distance"));
                        String encoded = primitive.getString(Helpers.staticString("points"));
                        GTrackPrivate track = (GTrackPrivate) TrackStringCodec.decode ( encoded );
                        // decode can return null. Source and distance are then skipped, and
                        // setRoute receives null.
                        if (null != track)
                        {
                            track.setSource(src);
                            track.setDistance(dist);
                        }

                        // Save off the route info
                        _parent.parsedTicket.setRoute(track);
                    }
                    else if (name.equals("travel_mode"))
                    {
                        // Parse type
                        String type_name = primitive.getString(Helpers.staticString("type"));
                        // The settings object is passed to TravelModeImpl as it was received,
                        // without decoding its fields here.
                        int type = TravelModeImpl.parseType( type_name );

                        // Parse settings object
                        GPrimitive prim = primitive.get(Helpers.staticString("settings"));

                        // Save off the travel mode info
                        _parent.parsedTicket.setTravelMode(new TravelModeImpl(type, prim));
                    }
                    else if (name.equals("start_time"))
                    {
                        // Save off start time
                        _parent.parsedTicket.setStartTime(primitive.getLong());
                    }
                    else if (name.equals("completed"))
                    {
                        // The property's value is not read, so any non-cleared "completed"
                        // property marks the ticket completed.
                        _parent.parsedTicket.setCompleted();
                    }
                    else if (name.equals("name"))
                    {
                        // Save off nickname
                        _parent.user.setNicknameCore(primitive.getString());
                    }
                    else if (name.equals("avatar"))
                    {
                        // Save off avatar url
                        GImagePrivate image = (GImagePrivate)_parent.user.getAvatar();
                        // Writes the URL into the user's existing avatar image rather than making
                        // a new one.
                        image.setUrl(primitive.getString());
                    }
                    else if (name.equals("owner"))
                    {
                        // Save off the user id
                        _parent.user.setId(primitive.getString());
                    }
                }
            }

        }

        @Override
        public boolean startPair(int depth, String key)
        {
            // Store key for future processing
            currentKey = key;

            // Check if we need to push a JSON serializer for parsing
            // the property value
            if ( 2 == depth && currentKey.equals("v") )
            {
                // Set the depth level for when the object ends
                _valueSerializer = new JsonSerializer.PrimitiveHandler(handlerStack, depth);
                // The serializer takes every event for the value, including object values such as
                // destination or eta. endObject then reads the result through getPrimitive.
                handlerStack.pushHandler( _valueSerializer );
            }

            // Keep parsing
            return true;
        }

        /**
         * partnerId is reset for each property, so a property without pid counts as standard. time
         * and name are not reset.
         */
        @Override
        public boolean startObject(int depth)
        {
            // Switch on location
            if (2 == depth)
            {
                // Initialize partner ID to zero
                partnerId = 0;
            }

            // Keep parsing
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Switch on location
            if (2 == depth)
            {
                // A property object without a v pair produces no row.
                if ( null != _valueSerializer )
                {
                    JsonSerializer.PrimitiveHandler serializerHandler = _valueSerializer;
                    // Cleared before handling, so the next property object can't reuse this value.
                    _valueSerializer = null;

                    GPrimitive val = serializerHandler.getPrimitive();
                    handleValue( val );
                }
            }

            // Keep parsing
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive  value)
        {
            // Switch on location
            if (2 == depth)
            {
                // Switch on key
                if (currentKey.equals("t"))
                {
                    // Save off timestamp
                    time = value.getLong();
                }
                else if (currentKey.equals("pid"))
                {
                    // Save off partner ID
                    partnerId = value.getLong();
                }
                else if (currentKey.equals("n"))
                {
                    // Save off name
                    name = value.ownString(true);
                }
            }

            // Keep parsing
            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            // The property array closes at depth 1 under the depth numbering PropertyHandler was
            // pushed with.
            if (1 == depth)
            {
                handlerStack.popHandler();
            }

            return true;
        }

        private TicketResponseHandler _parent;
        private JsonSerializer.PrimitiveHandler _valueSerializer;
        /**
         * time, partnerId and name hold the current property's t, pid and n values until its
         * object closes.
         */
        protected long time;
        protected long partnerId;
        protected String name;
    }

    private GJsonHandlerStack _handlerStack;
    private String _key;
    private int _depth;
}
