/*
 * Static helpers that copy fields from server replies into the private card model types.
 * parseCard, parseMember, parseInvite, parseObject and parseCardTicket write into objects the
 * caller supplies. parseEvents and toCardTicket build new objects, and parseEvents appends them to
 * a vector. parseMember delegates nested inviter and ticket data to parseDescriptor and the ticket
 * helpers. parseInvite builds the wrapped invite through InviteImpl only when the card invite has
 * none yet. The nested classes are plain holders that these parsers fill.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Reads the card server's JSON into cards, events, members, invites, objects and card tickets.
 * A key that is absent leaves the matching field as it was.
 */
class CardDataParser
{
    /**
     * Card: id, type_id, name, created, modified.
     */
    public static void parseCard(GCardPrivate card, GPrimitive data)
    {
        if (data.hasKey(Helpers.staticString("type_id")))
        {
            card.setTypeId(data.getString(Helpers.staticString("type_id")));
        }
        if (data.hasKey(Helpers.staticString("name")))
        {
            card.setName(data.getString(Helpers.staticString("name")));
        }
        if (data.hasKey(Helpers.staticString("created")))
        {
            card.setCreatedTime(data.getLong(Helpers.staticString("created")));
        }
        if (data.hasKey(Helpers.staticString("modified")))
        {
            card.setLastModifiedTime(data.getLong(Helpers.staticString("modified")));
        }

        // The id goes last: setting it may start the card's refresh.
        String id = data.getString(Helpers.staticString("id"));
        // An empty or missing id never overwrites one already set, so a reply without an id keeps
        // the card's current id.
        if (!Helpers.isEmpty(id))
        {
            card.setId(id);
        }
    }

    /**
     * Appends the events of an activity reply (an array, newest first) in reply order.
     */
    public static void parseEvents(GVector<GCardEvent> events, GPrimitive response)
    {
        // A null or non-array reply adds nothing and leaves the vector as it was.
        if ((null == response) || !response.isArray())
        {
            return;
        }

        int count = response.size();
        for (int i = 0; i < count; ++i)
        {
            GPrimitive item = response.get(i);
            CardEvent event = new CardEvent();
            // Fields are read without hasKey checks, because the event is freshly built and has no
            // earlier value to keep.
            event._id = item.getString(Helpers.staticString("id"));
            event._type = item.getString(Helpers.staticString("type"));
            event._cardId = item.getString(Helpers.staticString("card_id"));
            event._memberId = item.getString(Helpers.staticString("member_id"));
            event._userId = item.getString(Helpers.staticString("user_id"));
            event._createdTime = item.getLong(Helpers.staticString("created"));
            event._data = item.get(Helpers.staticString("data"));
            // An event without a type is of no use to anyone.
            if (!Helpers.isEmpty(event._type))
            {
                // Appending keeps reply order, newest first, which is the order
                // CardActivity.addEvents expects for a batch.
                events.addElement(event);
            }
        }
    }

    /**
     * Member: id, user_id, card_id, invite_id, inviter {id, user_id, card_id}, created, modified,
     * acknowledged, ticket and request (card tickets).
     */
    public static void parseMember(GCardMemberPrivate member, GPrimitive data)
    {
        if (data.hasKey(Helpers.staticString("id")))
        {
            member.setId(data.getString(Helpers.staticString("id")));
        }
        if (data.hasKey(Helpers.staticString("user_id")))
        {
            member.setUserId(data.getString(Helpers.staticString("user_id")));
        }
        if (data.hasKey(Helpers.staticString("card_id")))
        {
            member.setCardId(data.getString(Helpers.staticString("card_id")));
        }
        if (data.hasKey(Helpers.staticString("invite_id")))
        {
            member.setInviteId(data.getString(Helpers.staticString("invite_id")));
        }
        // The get result is checked for null in place of hasKey. When present, the inviter is
        // replaced by a new descriptor and never updated in place.
        GPrimitive inviter = data.get(Helpers.staticString("inviter"));
        if (null != inviter)
        {
            member.setInviter(parseDescriptor(inviter));
        }
        if (data.hasKey(Helpers.staticString("created")))
        {
            member.setCreatedTime(data.getLong(Helpers.staticString("created")));
        }
        if (data.hasKey(Helpers.staticString("modified")))
        {
            member.setLastModifiedTime(data.getLong(Helpers.staticString("modified")));
        }
        if (data.hasKey(Helpers.staticString("acknowledged")))
        {
            // Only the state's last acknowledge time is changed; other state fields are left
            // alone.
            GCardMemberStatePrivate state = (GCardMemberStatePrivate)member.getState();
            state.setLastAcknowledgeTime(data.getLong(Helpers.staticString("acknowledged")));
        }

        // A ticket with the same invite code is updated in place, so the one attached to the
        // member (and its GTicket) is kept; a different one replaces it.
        GPrimitive ticket = data.get(Helpers.staticString("ticket"));
        if (null != ticket)
        {
            GCardTicketPrivate current = (GCardTicketPrivate)member.getTicket();
            if ((null != current) && Helpers.safeEquals(current.getInviteCode(), ticket.getString(Helpers.staticString("invite_code"))))
            {
                parseCardTicket(current, ticket);
            }
            else
            {
                // toCardTicket returns null when the data has no invite code, so a ticket entry
                // without one clears the member's ticket. For example, a held code X with incoming
                // X updates in place, while an incoming Y or a missing code replaces the ticket.
                member.setTicket(toCardTicket(ticket));
            }
        }
        GPrimitive request = data.get(Helpers.staticString("request"));
        if (null != request)
        {
            // Requests follow the same same-code-in-place rule as tickets.
            GCardTicketPrivate current = (GCardTicketPrivate)member.getRequest();
            if ((null != current) && Helpers.safeEquals(current.getInviteCode(), request.getString(Helpers.staticString("invite_code"))))
            {
                parseCardTicket(current, request);
            }
            else
            {
                member.setRequest(toCardTicket(request));
            }
        }
    }

    /**
     * Card invite: id, card_id, invitee {id, user_id, card_id}, and the invite itself: type,
     * name, address, code, url, status, created.
     */
    public static void parseInvite(GCardInvitePrivate invite, GPrimitive data)
    {
        if (data.hasKey(Helpers.staticString("id")))
        {
            invite.setId(data.getString(Helpers.staticString("id")));
        }
        if (data.hasKey(Helpers.staticString("card_id")))
        {
            invite.setCardId(data.getString(Helpers.staticString("card_id")));
        }
        GPrimitive invitee = data.get(Helpers.staticString("invitee"));
        if (null != invitee)
        {
            invite.setInvitee(parseDescriptor(invitee));
        }

        GInvitePrivate brirotoInvite = (GInvitePrivate)invite.getInvite();
        // The wrapped invite is built only once, from type, name and address. Later replies update
        // only code, url, status and created on the same object.
        if (null == brirotoInvite)
        {
            int type = InviteImpl.parseType(data.getString(Helpers.staticString("type")));
            brirotoInvite = (GInvitePrivate)InviteImpl.createInvite(type,
                                                                     data.getString(Helpers.staticString("name")),
                                                                     data.getString(Helpers.staticString("address")));
            // When InviteImpl builds no invite for the type, parsing stops here. Id, card id and
            // invitee are already set, but code, url, status and created are not read.
            if (null == brirotoInvite)
            {
                return;
            }
            invite.setInvite(brirotoInvite);
        }
        if (data.hasKey(Helpers.staticString("code")))
        {
            // The code goes through TicketCode.cleanupInviteCode before it is stored, unlike the
            // invite_code of card tickets.
            brirotoInvite.setCode(TicketCode.cleanupInviteCode(data.getString(Helpers.staticString("code"))));
        }
        if (data.hasKey(Helpers.staticString("url")))
        {
            brirotoInvite.setUrl(data.getString(Helpers.staticString("url")));
        }
        if (data.hasKey(Helpers.staticString("status")))
        {
            brirotoInvite.setState(InviteImpl.parseState(data.getString(Helpers.staticString("status"))));
        }
        if (data.hasKey(Helpers.staticString("created")))
        {
            brirotoInvite.setCreatedTime(data.getLong(Helpers.staticString("created")));
        }
    }

    /**
     * Builds an empty object of the class that the data's "type" asks for.
     */
    public static GCardObjectPrivate createObject(GPrimitive data)
    {
        // Any type other than the invite or POI constant, including a missing one, gives a plain
        // CardObjectImpl.
        String type = data.getString(Helpers.staticString("type"));
        if (Helpers.safeEquals(type, GC.CARD_OBJECT_TYPE_INVITE()))
        {
            return new InviteCardObject();
        }
        if (Helpers.safeEquals(type, GC.CARD_OBJECT_TYPE_POI()))
        {
            return new PoiCardObject();
        }
        return new CardObjectImpl();
    }

    /**
     * An object is one flat JSON object: its data plus id, type, member_id, user_id and card_id,
     * plus invite_code for invite objects or the POI fields for POI objects. The data is merged
     * into the object's own data.
     */
    public static void parseObject(GCardObjectPrivate object, GPrimitive data)
    {
        // The first parse stores a clone of the data, and later parses merge into that clone. The
        // merge is skipped when the caller passes the object's own data, which would otherwise be
        // merged into itself.
        GPrimitive current = object.getData();
        if (null == current)
        {
            object.setData(data.clone());
        }
        else if (current != data)
        {
            current.merge(data, true);
        }

        // An object keeps the id it was first given.
        if (Helpers.isEmpty(object.getId()) && data.hasKey(Helpers.staticString("id")))
        {
            object.setId(data.getString(Helpers.staticString("id")));
        }
        if (data.hasKey(Helpers.staticString("type")))
        {
            object.setType(data.getString(Helpers.staticString("type")));
        }
        if (data.hasKey(Helpers.staticString("member_id")))
        {
            object.setMemberId(data.getString(Helpers.staticString("member_id")));
        }
        if (data.hasKey(Helpers.staticString("user_id")))
        {
            object.setUserId(data.getString(Helpers.staticString("user_id")));
        }
        if (data.hasKey(Helpers.staticString("card_id")))
        {
            object.setCardId(data.getString(Helpers.staticString("card_id")));
        }

        // The branches are exclusive: an invite object without invite_code goes on to the POI
        // test, fails it, and gets nothing more.
        if ((object instanceof GCardObjectInvitePrivate) && data.hasKey(Helpers.staticString("invite_code")))
        {
            ((GCardObjectInvitePrivate)object).setInviteCode(data.getString(Helpers.staticString("invite_code")));
        }
        else if (object instanceof GCardObjectPoiPrivate)
        {
            // A POI object gets a new PoiImpl read from the whole flat data on every parse,
            // replacing the previous POI instead of updating it.
            GPoiPrivate poi = new PoiImpl();
            PoiSerializer.fromPrimitive(poi, data);
            ((GCardObjectPoiPrivate)object).setPoi(poi);
        }
    }

    /**
     * Returns a new card ticket read from the data, or null when there is no data or it has no
     * invite code.
     */
    public static GCardTicketPrivate toCardTicket(GPrimitive data)
    {
        if ((null == data) || Helpers.isEmpty(data.getString(Helpers.staticString("invite_code"))))
        {
            return null;
        }

        GCardTicketPrivate ticket = new CardTicket();
        // This shares parseCardTicket with the in-place update in parseMember, so new and updated
        // tickets read the same keys.
        parseCardTicket(ticket, data);
        return ticket;
    }

    /**
     * Card ticket: card_id, member_id, aspect, ticket_id, invite_code, reference, created.
     */
    public static void parseCardTicket(GCardTicketPrivate ticket, GPrimitive data)
    {
        if (null == data)
        {
            return;
        }
        if (data.hasKey(Helpers.staticString("card_id")))
        {
            ticket.setCardId(data.getString(Helpers.staticString("card_id")));
        }
        if (data.hasKey(Helpers.staticString("member_id")))
        {
            ticket.setCardMemberId(data.getString(Helpers.staticString("member_id")));
        }
        if (data.hasKey(Helpers.staticString("aspect")))
        {
            // The aspect is read as a long and narrowed to int by a plain cast, which keeps only
            // the low 32 bits.
            ticket.setAspect((int)data.getLong(Helpers.staticString("aspect")));
        }
        if (data.hasKey(Helpers.staticString("ticket_id")))
        {
            ticket.setTicketId(data.getString(Helpers.staticString("ticket_id")));
        }
        if (data.hasKey(Helpers.staticString("invite_code")))
        {
            // The invite code is stored exactly as received, with no TicketCode cleanup.
            ticket.setInviteCode(data.getString(Helpers.staticString("invite_code")));
        }
        if (data.hasKey(Helpers.staticString("reference")))
        {
            ticket.setReference(data.getString(Helpers.staticString("reference")));
        }
        if (data.hasKey(Helpers.staticString("created")))
        {
            ticket.setCreatedTime(data.getLong(Helpers.staticString("created")));
        }
    }

    /**
     * Each descriptor field is read without a hasKey check from the nested object.
     */
    private static GCardMemberDescriptor parseDescriptor(GPrimitive data)
    {
        GCardMemberDescriptorPrivate descriptor = new CardMemberDescriptorImpl();
        descriptor.setId(data.getString(Helpers.staticString("id")));
        descriptor.setUserId(data.getString(Helpers.staticString("user_id")));
        descriptor.setCardId(data.getString(Helpers.staticString("card_id")));
        return descriptor;
    }

    /**
     * One event of a card's activity, as read from the server.
     */
    private static class CardEvent implements GCardEvent
    {
        public String getId()
        {
            return _id;
        }

        public String getType()
        {
            return _type;
        }

        public String getCardId()
        {
            return _cardId;
        }

        public String getCardMemberId()
        {
            return _memberId;
        }

        public String getUserId()
        {
            return _userId;
        }

        public long getCreatedTime()
        {
            return _createdTime;
        }

        public GPrimitive getData()
        {
            return _data;
        }

        /**
         * These fields are filled directly by parseEvents through the enclosing class; the event
         * has no setters.
         */
        private String _id;
        private String _type;
        private String _cardId;
        private String _memberId;
        private String _userId;
        private long _createdTime;
        private GPrimitive _data;
    }

    /**
     * A ticket shared or requested on a card. The GTicket is attached once it is known locally.
     */
    static class CardTicket implements GCardTicketPrivate
    {
        public String getCardId()
        {
            return _cardId;
        }

        public String getCardMemberId()
        {
            return _memberId;
        }

        public int getAspect()
        {
            return _aspect;
        }

        public String getTicketId()
        {
            return _ticketId;
        }

        public String getInviteCode()
        {
            return _inviteCode;
        }

        public String getReference()
        {
            return _reference;
        }

        public long getCreatedTime()
        {
            return _createdTime;
        }

        public GTicket getTicket()
        {
            return _ticket;
        }

        public void setCardId(String cardId)
        {
            _cardId = cardId;
        }

        public void setCardMemberId(String cardMemberId)
        {
            _memberId = cardMemberId;
        }

        public void setAspect(int aspect)
        {
            _aspect = aspect;
        }

        public void setTicketId(String ticketId)
        {
            _ticketId = ticketId;
        }

        public void setInviteCode(String inviteCode)
        {
            _inviteCode = inviteCode;
        }

        public void setReference(String reference)
        {
            _reference = reference;
        }

        public void setCreatedTime(long createdTime)
        {
            _createdTime = createdTime;
        }

        public void setTicket(GTicket ticket)
        {
            _ticket = ticket;
        }

        private String _cardId;
        private String _memberId;
        private int _aspect;
        private String _ticketId;
        private String _inviteCode;
        private String _reference;
        private long _createdTime;
        /**
         * parseCardTicket never sets this, so an in-place ticket update in parseMember keeps the
         * attached GTicket.
         */
        private GTicket _ticket;
    }

    /**
     * An invite to a card, wrapping the invite that is sent.
     */
    static class CardInvite implements GCardInvitePrivate
    {
        public String getId()
        {
            return _id;
        }

        public String getCardId()
        {
            return _cardId;
        }

        public GInvite getInvite()
        {
            return _invite;
        }

        public GCardMemberDescriptor getInvitee()
        {
            return _invitee;
        }

        public void setId(String id)
        {
            _id = id;
        }

        public void setCardId(String cardId)
        {
            _cardId = cardId;
        }

        public void setInvite(GInvite invite)
        {
            _invite = invite;
        }

        public void setInvitee(GCardMemberDescriptor invitee)
        {
            _invitee = invitee;
        }

        private String _id;
        private String _cardId;
        private GInvite _invite;
        /**
         * parseInvite sets the invitee only when the reply carries one, so an earlier invitee
         * otherwise stays.
         */
        private GCardMemberDescriptor _invitee;
    }
}
