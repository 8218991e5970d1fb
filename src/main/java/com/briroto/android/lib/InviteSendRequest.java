/*
 * prepare() reads the invite into fields and chooses server or device delivery. url() turns those
 * fields into query parameters, and post() serialises the invite's request ticket into a JSON
 * body. The base class feeds the reply into InviteResponseHandler, and process() applies it to the
 * invite and fires the success, unavailable or failure event on the sink, if one is set. prepare()
 * must run before url() and process(), since both read only the fields prepare() sets.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GSmsListener;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Sends one invite's create request and then has the server deliver it, delivers it from the
 * device through InviteSender, or only keeps the code. Nothing here assigns _briroto, _ticket,
 * _invite or the event fields, so they must be set before prepare() runs.
 */
class InviteSendRequest extends ApiRequest
{
    public InviteSendRequest()
    {
        // The base class parses the reply through responseHandler, so it must be the same object
        // that process() reads as _response.
        responseHandler = _response;
    }

    //========================
    // ApiRequest Overloads
    //========================

    public void prepare()
    {
        // State 1 is set first, so the invite shows it for the whole round trip until process() or
        // InviteSender replaces it.
        _invite.setState(1);
        _type = _invite.getType();
        // The type's default comes first. The switch then overrides it for types 3, 4 and 10, and
        // create-only overrides all of them at the end.
        _sendViaServer = InviteImpl.isDefaultVisible(_type);

        // Have per-type exceptions for certain invite types.
        switch (_type)
        {
            case 3:
                // Type 3 goes through the server only when InviteImpl.isSmsBlocked says so;
                // otherwise the device sends it.
                _sendViaServer = InviteImpl.isSmsBlocked(_briroto);
                break;

            case 4:
                GLinkedAccountsManager manager = _briroto.getLinkedAccountsManager();
                int count = manager.getAccounts().length();
                // With no linked accounts, the default from isDefaultVisible stands. Otherwise the
                // server sends unless the Twitter account's client-send property is present and
                // true. A missing property counts as false, so in that case the server sends.
                if (count > 0)
                {
                    // Should the server send the invite?
                    GPrimitive property = manager.getAccountProperty(GC.LINKED_ACCOUNT_TYPE_TWITTER(), GC.LINKED_ACCOUNT_PROPERTY_INVITE_CLIENT_SEND());
                    _sendViaServer = !((null != property) && property.getBool());
                }
                break;

            case 10:
                // manager and count were declared under case 4 and share the switch block's scope,
                // so here they are only assigned. The rule is the same as for type 4, but it reads
                // the Evernote account.
                manager = _briroto.getLinkedAccountsManager();
                count = manager.getAccounts().length();
                if (count > 0)
                {
                    // Should the server send the invite?
                    GPrimitive property = manager.getAccountProperty(GC.LINKED_ACCOUNT_TYPE_EVERNOTE(),
                        GC.LINKED_ACCOUNT_PROPERTY_INVITE_CLIENT_SEND());
                    _sendViaServer = !((null != property) && property.getBool());
                }
                break;
        }

        // Read in the other properties.
        _subtype = _invite.getSubtype();
        _name = _invite.getName();
        _address = _invite.getAddress();
        _botCode = _invite.getCode();
        _brand = _invite.getBrand();
        _visible = _invite.isVisible();
        _createOnly = _invite.isCreateOnly();
        _reference = _invite.getReference();

        // Create-only beats every per-type rule. url() then asks for send=client, and process()
        // treats the reply as create-only.
        if (_createOnly)
        {
            _sendViaServer = false;
        }
    }

    /**
     * The query is built in a fixed order: locale, region, type, delivery mode, then each optional
     * field.
     */
    @Override
    public boolean url(StringBuilder builder)
    {
        // Append the basics, and specify the type of invite.
        appendBase(builder);
        // The locale and region values are appended as returned by Platform, without URL encoding.
        builder.append("?locale=");
        builder.append(Platform.getLanguage());
        builder.append("&region=");
        builder.append(Platform.getRegion());
        builder.append("&type=");
        builder.append(InviteImpl.typeName(_type));

        // Do we want the server to send the invite?
        if (_sendViaServer)
        {
            // Only types 4 and 10 add a data parameter, and only on the server path. Every other
            // type goes straight to send=server.
            switch (_type)
            {
                case 4:
                    // Append the twitter information.
                    if (_oauthToken != null)
                    {
                        // The four Twitter credentials are joined into one form-style string,
                        // which is then URL-encoded as a whole into the single data parameter.
                        // When _oauthToken is null, no data is sent but send=server still is.
                        StringBuilder temp = new StringBuilder(1024);
                        temp.append("consumer_key=");
                        temp.append(_consumerKey);
                        temp.append("&consumer_secret=");
                        temp.append(_consumerSecret);
                        temp.append("&oauth_token=");
                        temp.append(_oauthToken);
                        temp.append("&oauth_token_secret=");
                        temp.append(_oauthTokenSecret);
                        String param = Helpers.urlEncode(temp.toString());

                        builder.append("&data=");
                        builder.append(param);
                    }
                    break;

                case 10:
                    // Append the evernote data.
                    if (_data != null)
                    {
                        // Evernote data is encoded as one value, and it is skipped when _data is
                        // null.
                        String param = Helpers.urlEncode(_data);

                        builder.append("&data=");
                        builder.append(param);
                    }
                    break;
            }

            builder.append("&send=server");
        }
        else
        {
            // Device delivery and create-only both tell the server send=client.
            builder.append("&send=client");
        }

        // Append various other pieces of info.
        String param;
        // Each optional field is URL-encoded and appended only when Helpers.isEmpty reports it
        // non-empty. For example, a non-empty subtype adds "&subtype=" followed by its encoded
        // value.
        if (!Helpers.isEmpty(_subtype))
        {
            param = Helpers.urlEncode(_subtype);
            builder.append("&subtype=");
            builder.append(param);
        }

        if (!Helpers.isEmpty(_address))
        {
            param = Helpers.urlEncode(_address);
            builder.append("&address=");
            builder.append(param);
        }

        if (!Helpers.isEmpty(_botCode))
        {
            param = Helpers.urlEncode(_botCode);
            builder.append("&bot=");
            builder.append(param);
        }

        if (!Helpers.isEmpty(_name))
        {
            param = Helpers.urlEncode(_name);
            builder.append("&name=");
            builder.append(param);
        }

        if (_visible)
        {
            // visible is a flag: true adds &visible=all, and false adds nothing.
            builder.append("&visible=all");
        }

        if (!Helpers.isEmpty(_text))
        {
            param = Helpers.urlEncode(_text);
            builder.append("&text=");
            builder.append(param);
        }

        if (!Helpers.isEmpty(_brand))
        {
            param = Helpers.urlEncode(_brand);
            builder.append("&brand=");
            builder.append(param);
        }

        if (!Helpers.isEmpty(_reference))
        {
            param = Helpers.urlEncode(_reference);
            builder.append("&reference=");
            builder.append(param);
        }

        // Append the tail and return true in order to indicate that the API request is ready.
        appendTail(builder);
        return true;
    }

    @Override
    public String post()
    {
        // Nothing to post without a request ticket.
        GTicketPrivate ticket = (GTicketPrivate)_invite.getRequestTicket();
        if (ticket == null)
        {
            return null;
        }

        // Is the JSON in our cache?
        if (!Helpers.isEmpty(_requestJson))
        {
            // The body is built once and cached. Later calls return the same string even if the
            // ticket has changed since.
            return _requestJson;
        }

        // Translate the ticket on-the-fly instead of using a handler.

        // Add basic ticket info.
        GPrimitive temp = new Primitive(2);
        // Duration is always written from the raw value. An expire time of 0 counts as unset and
        // is left out.
        long duration = ticket.getDurationRaw();
        temp.put(Helpers.staticString("duration"), duration);
        long time = ticket.getExpireTime();
        if (0 != time)
        {
            temp.put(Helpers.staticString("end_time"), time);
        }
        String str = ticket.getMessage();
        if (!Helpers.isEmpty(str))
        {
            temp.put(Helpers.staticString("message"), str);
        }

        // Add destination place.
        GPlace place = ticket.getDestination();
        if (null != place)
        {
            if (place.hasLocation())
            {
                // A destination without a location is dropped entirely, even if it has a name.
                GPrimitive temp2 = new Primitive(2);
                temp2.put(Helpers.staticString("lat"), place.getLatitude());
                temp2.put(Helpers.staticString("lng"), place.getLongitude());
                str = place.getName();
                if (!Helpers.isEmpty(str))
                {
                    temp2.put(Helpers.staticString("name"), str);
                }
                temp.put(Helpers.staticString("destination"), temp2);
            }
        }

        // Add any invites.
        GArray<GInvite> invites = ticket.getInvites();
        int count = invites.length();
        if (count > 0)
        {
            GPrimitive arr = new Primitive(1);
            // Every invite on the request ticket is listed, not only the one being sent. Type and
            // address are always written; name and subtype only when non-empty.
            for (int ii = 0; ii < count; ++ii)
            {
                GPrimitive temp2 = new Primitive(2);
                GInvite invite = invites.at(ii);
                temp2.put(Helpers.staticString("type"), InviteImpl.typeName(invite.getType()));
                temp2.put(Helpers.staticString("address"), invite.getAddress());
                str = invite.getName();
                if (!Helpers.isEmpty(str))
                {
                    temp2.put(Helpers.staticString("name"), str);
                }
                str = invite.getSubtype();
                if (!Helpers.isEmpty(str))
                {
                    temp2.put(Helpers.staticString("subtype"), str);
                }
                arr.put(temp2);
            }
            temp.put(Helpers.staticString("invites"), arr);
        }

        // Add the no_reply flag and the scenario (if present).
        temp.put(Helpers.staticString("no_reply"), ticket.getRequestNoReply());
        // no_reply is always written. scenario is skipped only when null, so an empty scenario
        // string is still sent.
        String message = ticket.getRequestScenario();
        if (null != message)
        {
            temp.put(Helpers.staticString("scenario"), message);
        }
        // The serializer gets a size hint of 128 per top-level key. For example, duration,
        // message, invites and no_reply give 4 × 128 = 512.
        int capacity = temp.size() * 128;
        _requestJson = JsonSerializer.toString(temp, capacity);

        return _requestJson;
    }

    /**
     * Success needs a result of "ok" plus a non-null code and URL. An "ok" reply missing either
     * one falls through to the error path.
     */
    @Override
    public boolean process()
    {
        // Was successful?
        if (_response.result.equals("ok")
            && (null != _response.code)
            && (null != _response.url))
        {
            // Fill in the code, which also takes care of filling in the URL.
            _invite.setCode(_response.code);
            _invite.setUrl(_response.url);
            _invite.setText(_response.text);
            _invite.setCreatedTime(_response.createdTime);

            // Did we send via the server?
            if (_sendViaServer)
            {
                // Always use the received state when sending via the server.
                _invite.setState(_response.state);

                // In this case, regardless of status, send the success notification.
                if (null != _eventSink)
                {
                    _eventSink.eventsOccurred(_briroto, _eventBase, _successEvent, _eventSink);
                }
            }
            // Were we just creating a code, and not actually sending out the invite?
            else if (_createOnly)
            {
                // Create-only ends in state 3, the same state InviteSender sets before a device
                // send, and fires the unavailable event instead of success.
                _invite.setState(3);

                // In this case, send the unavailable notification.
                if (null != _eventSink)
                {
                    _eventSink.eventsOccurred(_briroto, _eventBase, _unavailableEvent, _eventSink);
                }
            }
            // Send the invite from the client?
            else
            {
                // Handle a client-side invite.
                new InviteSender(_briroto, _ticket, _invite, _eventSink,
                                 _eventBase, _unavailableEvent, _successEvent, _failureEvent).send();
            }

            // Finished generating the code.
            onComplete();
            // The device path does not fire an event here, because InviteSender fires its own.
            // onComplete runs only on this success path.
            return true;
        }

        // Set default error.
        int reason = 1;

        // Manage error.
        if (_response.error.equals("invalid_linked_account_token"))
        {
            // The error string picks the reason: "invalid_linked_account_token" gives 8,
            // "not_linked" gives 7, and anything else keeps 1. The first two also ask the linked
            // accounts manager to refresh.
            reason = 8;
            _briroto.getLinkedAccountsManager().refresh();
        }
        else if (_response.error.equals("not_linked"))
        {
            _briroto.getLinkedAccountsManager().refresh();
            reason = 7;
        }

        // Assume invite failed.
        _invite.setState(7);
        // State 7 and the ServerError are set before the failure event, so listeners already see
        // them.
        _invite.setError(new ServerError(reason, _response.error, _response.errorDetail));

        // Send event.
        if (null != _eventSink)
        {
            _eventSink.eventsOccurred(_briroto, _eventBase, _failureEvent, _eventSink);
        }

        return false;
    }

    @Override
    public void cancel()
    {
        // A fresh handler stops a partly parsed reply from reaching process(). _response and
        // responseHandler must always be replaced together.
        _response = new InviteResponseHandler();
        responseHandler = _response;
    }

    /**
     * appendBase, appendTail and onComplete are empty here. url() calls the first two around its
     * parameters, and process() calls onComplete on success, so subclasses can override them.
     */
    public void appendBase(StringBuilder builder)
    {
        
    }

    public void appendTail(StringBuilder builder)
    {
        
    }

    public void onComplete()
    {
        
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    //========================
    // Private Class (InviteResponseHandler)
    //========================

    private static class InviteResponseHandler extends JsonResponseHandler
    {
        /**
         * Fills the reply fields: "result" at the top level (type 1), and id, status, url, text,
         * created, time, error and error_detail one level down (type 2). Fields that are read but
         * not declared here come from JsonResponseHandler.
         */
        public InviteResponseHandler()
        {
        }

        @Override
        public boolean endObject(int type)
        {
            // Closing a type-1 object pops this handler from handlerStack.
            if (1 == type)
            {
                handlerStack.popHandler();
            }
            return true;
        }

        @Override
        public boolean primitive(int type, GJsonPrimitive data)
        {
            switch (type)
            {
                case 1:
                {
                    if (currentKey.equals("result"))
                    {
                        result = data.ownString(true);
                    }
                    break;
                }

                case 2:
                {
                    if (currentKey.equals("id"))
                    {
                        String value = data.ownString(true);
                        // The raw id is passed through TicketCode.cleanupInviteCode before it is
                        // kept as code.
                        code = TicketCode.cleanupInviteCode(value);
                    }
                    else
                    if (currentKey.equals("status"))
                    {
                        String value = data.getString(true);
                        // Only the state parsed by InviteImpl.parseState is kept, not the status
                        // string.
                        state = InviteImpl.parseState(value);
                    }
                    else
                    if (currentKey.equals("url"))
                    {
                        url = data.ownString(true);
                    }
                    else
                    if (currentKey.equals("text"))
                    {
                        text = data.ownString(false);
                    }
                    else
                    if (currentKey.equals("created"))
                    {
                        createdTime = data.getLong();
                    }
                    else if (currentKey.equals("time"))
                    {
                        _time = data.getLong();
                    }
                    else if (currentKey.equals("error"))
                    {
                        error = data.ownString(true);
                    }
                    else if (currentKey.equals("error_detail"))
                    {
                        errorDetail = data.ownString(true);
                    }
                    break;
                }
            }
            return true;
        }

        public String url;
        public String code;
        public String text;
        public long createdTime = 0L;
        /**
         * Defaults stay in place when a key is absent. For example, a reply without "status"
         * leaves state 4, which process() then applies on a server send, and a reply without
         * "created" leaves createdTime at 0.
         */
        public int state = 4;
    }

    /**
     * Forwards the SMS provider's callbacks to InviteSender. A finished send reports its success
     * flag, and loss of the service reports failure; the processed count and result data are
     * ignored.
     */
    private static class SmsCallback implements GSmsListener
    {
        public SmsCallback(InviteSender owner)
        {
            _owner = owner;
        }

        @Override
        public void complete(boolean success, int processed, String resultData, GCommon source)
        {
            _owner.onSmsResult(success);
        }

        @Override
        public void serviceNoLongerAvailable()
        {
            _owner.onSmsResult(false);
        }

        private InviteSender _owner;
    }

    //========================
    // Public Class (InviteSender)
    //========================

    public static class InviteSender implements GCommon
    {
        /**
         * Delivers an invite that already has a code from the device, picking the channel by type
         * and reporting through the given event sink, which may be null. SMS finishes later
         * through onSmsResult, while the other channels finish inside send().
         */
        public InviteSender(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite, GEventSink eventSink,
            int eventBase, int unavailableEvent, int successEvent, int failureEvent)
        {
            _briroto = briroto;
            _ticket = ticket;
            _invite = invite;
            _eventSink = eventSink;
            _eventBase = eventBase;
            _unavailableEvent = unavailableEvent;
            _successEvent = successEvent;
            _failureEvent = failureEvent;
        }

        public void send()
        {
            // State 3 is set before any channel runs. Types not listed in the switch stay at 3 and
            // fire no event.
            _invite.setState(3);

            // Send the invite from the client.
            int type = _invite.getType();
            switch (type)
            {
                case 3:
                {
                    // Can the device send sms?
                    int result = _briroto.canDeviceSendSms();
                    // canDeviceSendSms decides the path: 1 starts a send, 2 reports unavailable,
                    // and any other value fires no event.
                    if (1 == result)
                    {
                        _invite.initiateClientSideSend();
                        // The callback reaches this sender through Helpers.wrapThis. If sendSms
                        // returns false, the client-side send is completed as failed and the
                        // failure event fires at once.
                        if (!_briroto.getSmsProvider().sendSms(_invite.getAddress(), _invite.getText(), new SmsCallback(Helpers.wrapThis(this))))
                        {
                            _invite.completeClientSideSend(false);
                            if (null != _eventSink)
                            {
                                _eventSink.eventsOccurred(_briroto, _eventBase, _failureEvent, _eventSink);
                            }
                        }
                    }
                    else if (2 == result)
                    {
                        if (null != _eventSink)
                        {
                            _eventSink.eventsOccurred(_briroto, _eventBase, _unavailableEvent, _eventSink);
                        }
                    }
                    break;
                }

                case 4:
                // These types have no device channel. They only report unavailable and keep state
                // 3.
                case 5:
                case 6:
                case 8:
                case 10:
                {
                    // These types cannot be sent from the client.
                    if (null != _eventSink)
                    {
                        _eventSink.eventsOccurred(_briroto, _eventBase, _unavailableEvent, _eventSink);
                    }
                    break;
                }

                case 9:
                {
                    // The invite URL is copied to the clipboard, and that counts as success at
                    // once.
                    HalFactory.createClipboard(_briroto.getContextHolder().getContext()).copy(_invite.getUrl());
                    _invite.completeClientSideSend(true);
                    if (null != _eventSink)
                    {
                        _eventSink.eventsOccurred(_briroto, _eventBase, _successEvent, _eventSink);
                    }
                    break;
                }

                case 11:
                {
                    GApplicationsManagerPrivate appsMgr = (GApplicationsManagerPrivate)_briroto.getApplicationsManager();
                    // The applications manager's boolean result picks the success or failure event
                    // and is also passed to completeClientSideSend.
                    boolean sent = appsMgr.send(_ticket, _invite);
                    int event = (sent) ? _successEvent : _failureEvent;
                    _invite.completeClientSideSend(sent);
                    if (null != _eventSink)
                    {
                        _eventSink.eventsOccurred(_briroto, _eventBase, event, _eventSink);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * A late SMS result is dropped if briroto has stopped or the invite is no longer in state
         * 2. Otherwise it completes the send and fires the matching event.
         */
        public void onSmsResult(boolean success)
        {
            // Check briroto still running. Check invite still active as well.
            if (!_briroto.isStarted())
            {
                return;
            }
            if (2 != _invite.getState())
            {
                return;
            }

            // Report the result.
            int event = (success) ? _successEvent : _failureEvent;
            _invite.completeClientSideSend(success);
            if (null != _eventSink)
            {
                _eventSink.eventsOccurred(_briroto, _eventBase, event, _eventSink);
            }
        }

        private GBrirotoPrivate _briroto;
        private GTicketPrivate _ticket;
        private GInvitePrivate _invite;
        private GEventSink _eventSink;
        private int _eventBase;
        private int _unavailableEvent;
        private int _successEvent;
        private int _failureEvent;
    }

    //========================
    // Protected Class Properties
    //========================

    protected GBrirotoPrivate _briroto;
    /**
     * Callback fields are copied into InviteSender on the device path, so both report to the same
     * sink with the same event numbers.
     */
    protected GTicketPrivate _ticket;
    protected GInvitePrivate _invite;
    protected GEventSink _eventSink;
    protected int _eventBase;
    protected int _unavailableEvent;
    protected int _successEvent;
    protected int _failureEvent;
    protected int _type;
    protected String _subtype;
    protected String _address;
    protected String _botCode;
    protected String _reference;
    protected String _text;

    //========================
    // Private Class Properties
    //========================

    private String _name;
    private String _brand;
    private boolean _visible;
    private boolean _createOnly;
    /**
     * Set in prepare(). url() reads it to choose send=server or send=client, and process() reads
     * it to choose between the server's state, create-only and device delivery.
     */
    private boolean _sendViaServer;
    private InviteResponseHandler _response = new InviteResponseHandler();
    private String _consumerKey;
    private String _consumerSecret;
    private String _oauthToken;
    private String _oauthTokenSecret;
    private String _data;
    /**
     * post() sets this on its first build and returns it unchanged on every later call.
     */
    private String _requestJson;
}
