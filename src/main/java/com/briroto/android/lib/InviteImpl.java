package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class InviteImpl implements GInvitePrivate
{
    public InviteImpl()
    {
    }

    public InviteImpl(int inviteType, String inviteSubtype, String name, String address)
    {
        _type       = inviteType;
        _subtype    = inviteSubtype;
        _visible    = false;
        _createOnly = false;
        // Share invites given only a name use it as the address.
        if ((8 == inviteType) && Helpers.isEmpty(address) && !Helpers.isEmpty(name)) {
            // The name is cleared so the same text is not kept and encoded as both name and addr.
            _name = null;
            _address = name;
        } else {
            _name = name;
            _address = address;
        }
        _state = 0;
        _createdTime = 0;
        _lastViewTime = 0;
        _viewers = 0;
        _viewing = 0;
    }

    public static GInvite createInvite(int type, String name, String address)
    {
        return createInvite(type, null, name, address);
    }

    public static GInvite createInvite(int type, String subtype, String name, String address)
    {
        // Validate (and possibly upgrade) the invite type.
        if (0 == type) {
            type = detectAddressType(address);
            if (0 == type) {
                return null;
            }
        }

        boolean visible = false;
        if (11 == type) {
            // Type specific validation.
            if (Helpers.isEmpty(subtype)) {
                return null;
            }
        } else if (7 == type) {
            // Assume visible if hash.
            if (!Helpers.isEmpty(address) && address.startsWith("#")) {
                visible = true;
            }

            // Sanitize address into form we expect it to be in.
            // Will return null if there is a problem.
            address = InviteImpl.sanitizeGroupName(address, true);
            if (null == address) {
                return null;
            }
        }

        // Canonicalize the subtype.
        if (!Helpers.isEmpty(subtype)) {
            subtype = subtype.toLowerCase();
        }

        // Create the invite.
        GInvite invite = new InviteImpl(type, subtype, name, address);
        invite.setVisible(visible);
        return invite;
    }

    @Override
    public int getType(){ return _type; }

    @Override
    public String getSubtype(){ return _subtype; }

    @Override
    public String getAddress() { return _address; }

    @Override
    public String getName() { return _name; }

    @Override
    public void setBrand(String brand)
    {
        // An empty brand, null or "", is stored as given. Only non-empty brands are lowercased.
        _brand = Helpers.isEmpty(brand) ? brand : brand.toLowerCase();
    }

    @Override
    public void applyBrand(String brand)
    {
        // An explicitly set brand wins. This only fills in a missing one.
        if (Helpers.isEmpty(_brand)) {
            setBrand(brand);
        }
    }

    @Override
    public String getBrand()
    {
        return _brand;
    }

    @Override
    public void setVisible(boolean visible)
    {
        _visible = visible;
    }

    @Override
    public boolean isVisible()
    {
        return _visible;
    }

    @Override
    public boolean isCreateOnly()
    {
        return _createOnly;
    }

    @Override
    public void setCreateOnly(boolean createOnly)
    {
        // Create-only can change only while the state is 0. Later calls are silently ignored.
        if (_state != 0) {
            return;
        }
        _createOnly = createOnly;
    }

    @Override
    public String getCode()
    {
        return _code;
    }

    @Override
    public String getReference()
    {
        return _reference;
    }

    @Override
    public void setReference(String reference)
    {
        // Same rule as setCreateOnly: the reference is frozen once the state leaves 0.
        if (_state != 0) {
            return;
        }
        _reference = reference;
    }

    @Override
    public String getUrl()
    {
        return _url;
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    @Override
    public long getLastViewTime()
    {
        return _lastViewTime;
    }

    @Override
    public int getViewers()
    {
        return _viewers;
    }

    @Override
    public int getViewing()
    {
        return _viewing;
    }

    @Override
    public GInviteViewers getViewerUsers()
    {
        return _viewerUsers;
    }

    @Override
    public GInviteViewers getViewingUsers()
    {
        return _viewingUsers;
    }

    @Override
    public boolean initiateClientSideSend()
    {
        // Make sure the current state actually supports doing this.
        if (3 != _state) {
            return false;
        }
        // Moving to 2 lets completeClientSideSend accept the invite and makes a second initiate
        // call return false.
        _state = 2;
        return true;
    }

    @Override
    public boolean completeClientSideSend(boolean succeeded)
    {
        // Completion is accepted from state 3 or 2, so it works whether or not
        // initiateClientSideSend ran first.
        int curState = _state;
        if (3 != curState &&
            2 != curState)
        {
            return false;
        }

        // If the invite code is not set, indicate failure.
        if (Helpers.isEmpty(_code)) {
            // The state stays as it was, so the call can succeed later once a code is set.
            return false;
        }

        // Mark as either sent or send failed.
        _state = succeeded ? 4 : 8;

        // Update invite with server.
        GBrirotoPrivate briroto = _briroto;
        // The state changes even without a briroto object. The server is told only when one is
        // attached.
        if (null != briroto) {
            briroto.getTicketProtocol().updateInvite(Helpers.wrapThis(this));
        }
        return true;
    }

    @Override
    public String getText()
    {
        return _text;
    }

    @Override
    public void setRequestTicket(GTicket ticket)
    {
        // Don't accept if already started to send invite.
        if ((0 != _state) || !Helpers.isEmpty(_code)) {
            return;
        }
        _requestTicket = ticket;
    }

    @Override
    public GTicket getRequestTicket()
    {
        return _requestTicket;
    }

    @Override
    public GServerError getError()
    {
        return _error;
    }

    @Override
    public GInvite clone()
    {
        // The copy carries only type, subtype, name and address. State, code, url, visibility,
        // brand and viewer data start fresh, as in a new invite.
        return new InviteImpl(_type, _subtype, _name, _address);
    }

    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        // If already set, return.
        if (briroto == _briroto) {
            return;
        }

        // Set new briroto object.
        _briroto = briroto;

        // Allocate viewer arrays if there's a briroto object and it wants them.
        if ((_briroto != null) && _briroto.isInviteViewersTrackingEnabled()) {
            // allocateViewers only fills in missing lists, so existing viewer data survives a
            // change of briroto object.
            allocateViewers(true, true);
        }
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }

    @Override
    public void setState(int state)
    {
        _state = state;
    }

    @Override
    public void setType(int type)
    {
        _type = type;
    }

    @Override
    public void setSubtype(String subtype)
    {
        _subtype = subtype;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public void setAddress(String address)
    {
        _address = address;
    }

    @Override
    public void setCode(String code)
    {
        _code = code;
    }

    @Override
    public void setUrl(String url)
    {
        _url = url;
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        _createdTime = createdTime;
    }

    @Override
    public void setLastViewTime(long lastViewTime)
    {
        _lastViewTime = lastViewTime;
    }

    @Override
    public void setViewers(int viewers)
    {
        _viewers = viewers;
    }

    @Override
    public void setViewing(int viewing)
    {
        _viewing = viewing;
    }

    @Override
    public void setMessage(String message)
    {
        _message= message;
    }

    @Override
    public String getMessage()
    {
        return _message;
    }

    @Override
    public void setText(String text)
    {
        _text = text;
    }

    @Override
    public void setError(GServerError error)
    {
        _error = error;
    }

    @Override
    public void setPerson(GPerson person)
    {
        _person = person;
    }

    @Override
    public GPerson getPerson()
    {
        return _person;
    }

    @Override
    public void setAvatar(GImage avatar)
    {
        _avatar = avatar;
    }

    @Override
    public GImage getAvatar()
    {
        return _avatar;
    }

    @Override
    public void setTicketId(String ticketId)
    {
        _ticketId = ticketId;
    }

    @Override
    public String getTicketId()
    {
        return _ticketId;
    }

    /**
     * Copies only the fields the server updates: state, last view time and the two counts. Type,
     * address, code and url of this invite are kept.
     */
    @Override
    public void merge(GBrirotoPrivate briroto, GInvitePrivate invite)
    {
        // Merge updateable invite fields.
        _state        = invite.getState();
        _lastViewTime = invite.getLastViewTime();
        _viewers      = invite.getViewers();
        _viewing      = invite.getViewing();

        // Merge the viewer lists if we have them.
        if (briroto.isInviteViewersTrackingEnabled()) {
            // Lists are merged only when both sides hold one. A missing list on either side leaves
            // ours as it was.
            if (_viewerUsers != null && invite.getViewerUsers() != null) {
                _viewerUsers.merge(briroto, invite.getViewerUsers(), false);
            }
            if (_viewingUsers != null && invite.getViewingUsers() != null) {
                _viewingUsers.merge(briroto, invite.getViewingUsers(), true);
            }
        }
    }

    @Override
    public void allocateViewers(boolean allocViewerUsers, boolean allocViewingUsers)
    {
        if (allocViewerUsers && (null == _viewerUsers)) {
            _viewerUsers = new InviteViewerList();
        }
        if (allocViewingUsers && (null == _viewingUsers)) {
            _viewingUsers = new InviteViewerList();
        }
    }

    @Override
    public boolean isEqual(GCommon rhs)
    {
        // Make sure the other side is a real object.
        InviteImpl other = (InviteImpl)rhs;
        if (null == other) {
            return false;
        }

        // Make sure the unique identifiers of each object match.
        if (_type != other._type) {
            return false;
        }
        // Identity is type, subtype and address, with strings compared ignoring case. Name, code
        // and state take no part.
        if (!Helpers.safeEqualsIgnoreCase(_subtype, other._subtype)) {
            return false;
        }
        if (!Helpers.safeEqualsIgnoreCase(_address, other._address)) {
            return false;
        }

        // Looks good!
        return true;
    }

    @Override
    public void encode(GPrimitive to, int flags)
    {
        // Brand, reference, create-only flag, message, viewer counts and last view time are not
        // written, so a decoded invite lacks them.
        to.put(Helpers.staticString("type"), _type);
        to.put(Helpers.staticString("st"), _state);
        to.put(Helpers.staticString("cts"), _createdTime);
        to.put(Helpers.staticString("vis"), _visible);
        // Empty strings are left out rather than written as empty values.
        if (!Helpers.isEmpty(_subtype)) {
            to.put(Helpers.staticString("subtype"), _subtype);
        }
        if (!Helpers.isEmpty(_name)) {
            to.put(Helpers.staticString("name"), _name);
        }

        if (!Helpers.isEmpty(_address)) {
            to.put(Helpers.staticString("addr"), _address);
        }

        if (!Helpers.isEmpty(_code)) {
            to.put(Helpers.staticString("code"), _code);
        }

        if (!Helpers.isEmpty(_url)) {
            to.put(Helpers.staticString("url"), _url);
        }

        if (!Helpers.isEmpty(_text)) {
            to.put(Helpers.staticString("text"), _text);
        }
    }

    @Override
    public void decode(GPrimitive from)
    {
        _type       = (int)from.getLong(Helpers.staticString("type"));
        _subtype    = from.getString(Helpers.staticString("subtype"));
        _name       = from.getString(Helpers.staticString("name"));
        _address    = from.getString(Helpers.staticString("addr"));
        _visible    = from.getBool(Helpers.staticString("vis"));
        // Only the code is passed through TicketCode.cleanupInviteCode on load.
        _code       = TicketCode.cleanupInviteCode(from.getString(Helpers.staticString("code")));
        _url        = from.getString(Helpers.staticString("url"));
        _state      = (int)from.getLong(Helpers.staticString("st"));
        _createdTime= from.getLong(Helpers.staticString("cts"));
        _text       = from.getString(Helpers.staticString("text"));
    }

    public static boolean isSmsBlocked(GBrirotoPrivate briroto)
    {
        // Mode 1 blocks unless the device reports 1. Mode 2 blocks only when the device reports 3.
        // Any other mode always blocks.
        int device = briroto.canDeviceSendSms();
        switch (briroto.getSmsSendMode()) {
            case 1:
                return (1 == device) ? false : true;

            case 2:
                return (3 == device) ? true : false;
        }
        return true;
    }

    public static String typeName(int type)
    {
        // Map type constant to a canonical string.
        switch (type)
        {
            // Must stay the inverse of parseType. Type 0 and unlisted values give "unknown", which
            // parseType maps back to 0.
            case 1:                 return Helpers.staticString( "account" );
            case 2:                 return Helpers.staticString( "email" );
            case 3:                 return Helpers.staticString( "sms" );
            case 4:                 return Helpers.staticString( "twitter" );
            case 5:                 return Helpers.staticString( "facebook" );
            case 6:                 return Helpers.staticString( "link" );
            case 7:                 return Helpers.staticString( "group" );
            case 8:                 return Helpers.staticString( "share" );
            case 9:                 return Helpers.staticString( "clipboard" );
            case 10:                return Helpers.staticString( "evernote" );
            case 11:                return Helpers.staticString( "app" );
            default:                return Helpers.staticString( "unknown" );
        }
    }

    public static int parseType(String type)
    {
        // Check for invalid string.
        if (Helpers.isEmpty(type)) {
            return 0;
        }

        // Map type string to the appropriate constant.
        type = type.toLowerCase();
        if (type.equals("sms")) {
            return 3;
        } else if (type.equals("email")) {
            return 2;
        } else if (type.equals("twitter")) {
            return 4;
        } else if (type.equals("facebook")) {
            return 5;
        } else if (type.equals("link")) {
            return 6;
        } else if (type.equals("account")) {
            return 1;
        } else if (type.equals("group")) {
            return 7;
        } else if (type.equals("clipboard")) {
            return 9;
        } else if (type.equals("share")) {
            return 8;
        } else if (type.equals("evernote")) {
            return 10;
        } else if (type.equals("app")) {
            return 11;
        }
        return 0;
    }

    public static int parseState(String state)
    {
        // state must not be null. Unlike parseType, matching here is case-sensitive. Unknown
        // strings give 0, and 3 is never produced.
        if (state.equals("sent")) {
            return 4;
        }
        if (state.equals("sending")) {
            return 1;
        }
        if (state.equals("client")) {
            return 2;
        }
        if (state.equals("failed")) {
            return 8;
        }
        return 0;
    }

    public static int detectAddressType(String address)
    {
        // Check for invalid or empty address.
        if (Helpers.isEmpty(address)) {
            return 0;
        }

        // Trim any leading or trailing whitespace just in case.
        address = address.trim();
        if (Helpers.isEmpty(address)) {
            return 0;
        }

        int     i, first, last;
        char[]  text        = address.toCharArray();
        int     len         = address.length();
        int     digits      = 0;

        // If first character is a prefix, maybe this is a group.
        if (isGroupPrefix(text[0]))
        {
            if (len >= 2) {
                return 7;
            }
        }
        else
        {
            // If the first character is a '@', it is a twitter invite.
            first = address.indexOf('@', 0);
            if (0 == first)
            {
                return 4;
            }

            // Check for a 'dot' somewhere after the '@' symbol.
            last = address.lastIndexOf('.');
            if ((first > 0) && (last > (first + 1)) && ((last + 1) < len))
            {
                return 2;
            }

            // Try to extract at least 3 digits in phone number.
            for (i=0; i<len; i++) {
                char ch = text[i];
                if ((ch >= '0') && (ch <= '9'))
                {
                    if (++digits >= 3)
                    {
                        return 3;
                    }
                }
                else
                {
                    // Common phone separators keep the run of digits going, while any other
                    // character restarts it. So "(206) 5" is sms at its third digit, but "a1b2c3"
                    // never reaches 3.
                    if (('.' != ch) && ('-' != ch) && (' ' != ch) && ('(' != ch) && (')' != ch))
                    {
                        digits = 0;
                    }
                }
            }
        }

        return 0;
    }

    public static int validateGroupName(String name)
    {
        // Check for invalid or empty group name.
        if (Helpers.isEmpty(name)) {
            return 1;
        }

        char[] text = Helpers.toCharArray(name);

        // One leading prefix is skipped, so "#" alone counts as digits only and returns 3, as does
        // "#123".
        int     startIndex = (isGroupPrefix(text[0])) ? 1 : 0;
        boolean onlyDigits = true;

        for (int i=startIndex, length=text.length; i<length; i++) {
            char ch = text[i];
            if (!Helpers.isDigit(ch)) {
                onlyDigits = false;
            } else {
                // Digits are allowed anywhere and matter only for the digits-only check.
                continue;
            }

            if (!Helpers.isLetter(ch) && ('_' != ch) && ('{' != ch) && ('}' != ch)) {
                return 2;
            }
        }

        if (onlyDigits) {
            return 3;
        }

        return 0;
    }

    public static String sanitizeGroupName(String address, boolean clean)
    {
        // Check for invalid or empty address.
        if (Helpers.isEmpty(address)) {
            return null;
        }

        // Trim any leading or trailing whitespace just in case.
        if (clean) {
            address = address.trim();
        }
        if (Helpers.isEmpty(address)) {
            return null;
        }

        // Remove group prefix if present.
        if (isGroupPrefix(address.charAt(0))) {
            // Only one prefix character is removed.
            address = Helpers.substr( address, 1 );
        }

        // Make sure the name is valid.
        return 0 != validateGroupName(address) ? null : address;
    }



    /**
     * Both '!' and '#' mark a group address, but createInvite makes only '#' visible.
     */
    public static boolean isGroupPrefix(char value)
    {
        return (('!' == value) || ('#' == value));
    }



    /**
     * Types 4, 5, 6, 9 and 10 may go without an address.
     */
    public static boolean isAddressRequired(int type)
    {
        return ((1  == type) ||
                (2  == type) ||
                (3  == type) ||
                (7  == type) ||
                (8  == type) ||
                (11 == type));
    }

    public static boolean isDefaultVisible(int type)
    {
        switch (type) {
            case 1:
            case 2:
            case 7:
            case 10:
                return true;

            case 6:
            case 5:
            case 9:
            case 3:
            case 8:
            default:
                return false;
        }
    }



    /**
     * Invite type.
     * @see GInvite
     */
    private int _type;

    /**
     * Invite sub-type.
     * @see GInvite#getSubtype
     */
    private String _subtype;

    /**
     * Invite address.
     * @see GInvite#getAddress
     */
    private String _address;

    /**
     * Invite name.
     * @see GInvite#getName
     */
    private String _name;

    /**
     * Branding name associated with the invite.
     * @see GInvite#setBrand
     * @see GInvite#getBrand
     */
    private String _brand;

    /**
     * Flag that indicates the invite is visible.
     * @see GInvite#isVisible
     */
    private boolean _visible;

    /**
     * Flag that indicates if the invite is create-only.
     * @see GInvite#isCreateOnly
     */
    private boolean _createOnly;

    /**
     * Optional reference for the sender.
     * @see GInvite#getReference
     */
    private String _reference;

    /**
     * Invite code for this invite.
     * @see InviteImpl#getCode
     */
    private String _code;

    /**
     * Url for this invite.
     * @see InviteImpl#getUrl
     */
    private String _url;

    /**
     * Current state of this invite.
     * @see InviteImpl#getState
     */
    private int _state;

    /**
     * Time invite was created.
     * @see InviteImpl#getCreatedTime()
     */
    private long _createdTime;

    /**
     * Time of the last view for this invite.
     * @see InviteImpl#getLastViewTime
     */
    private long _lastViewTime;

    /**
     * Number of listeners for this invite.
     */
    private int _viewers;

    /**
     * Number of viewers for a group invite.
     */
    private int _viewing;

    /**
     * Optional message associated with the invite.
     * @see GInvite#getMessage
     */
    private String _message;

    /**
     * Invite text.
     * @see GInvite#getText
     */
    private String _text;

    /**
     * Request ticket associated with the invite.
     * @see GInvite#getRequestTicket
     */
    private GTicket _requestTicket;

    /**
     * Any error associated with this invite.
     * @see GInvite#getError
     */
    private GServerError _error;

    /**
     * The briroto object that this invite is associated with.
     */
    private GBrirotoPrivate _briroto;

    /**
     * Person associated with this invite.
     */
    private GPerson _person;

    /**
     * Avatar associated with this invite.
     */
    private GImage _avatar;

    /**
     * Ticket created for this invite.
     */
    private String _ticketId;

    /**
     * Array of viewers for this invite.
     */
    private GInviteViewersPrivate _viewerUsers;

    /**
     * Array of viewing for this invite.
     */
    private GInviteViewersPrivate _viewingUsers;

}
