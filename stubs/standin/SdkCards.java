// Stand-in for the SDK server's cards (part of SdkApi): card types; cards with their members (and the
// ticket each shares on the card and the ticket each requests there), invites (codes of aspect 3,
// opened through invites/<code>), objects and the activity, a numbered list of events that every
// change adds to and that clients fetch, newest first. Other users' actions are seeded.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkCards
{
    /** Aspect (low 3 bits) of card invite codes, as the client tells them apart. */
    static final int CARD_INVITE = 3;

    static final class Card
    {
        String id;
        String typeId;
        String name;
        long created;
        long modified;
        /** Members by member id: id, user_id, card_id, invite_id, inviter, created, modified, acknowledged, ticket, request. */
        final Map<String, JSONObject> members = new LinkedHashMap<String, JSONObject>();
        /** Invites by id: id, card_id, type, name, address, code, url, status, created, invitee. */
        final Map<String, JSONObject> invites = new LinkedHashMap<String, JSONObject>();
        /** Objects by id: their data plus id, type, member_id, user_id, card_id. */
        final Map<String, JSONObject> objects = new LinkedHashMap<String, JSONObject>();
        /** Events oldest first: id, type, card_id, member_id, user_id, created, data. */
        final List<JSONObject> activity = new ArrayList<JSONObject>();
    }

    private final SdkApi _api;
    private final List<JSONObject> _types = new ArrayList<JSONObject>();
    private final Map<String, Card> _cards = new LinkedHashMap<String, Card>();
    private final Random _random = new Random();

    SdkCards(SdkApi api)
    {
        _api = api;
    }

    // ---------------------------------------------------------------------------------------------
    // Seeding and inspection: what the service and other users' clients would have done
    // ---------------------------------------------------------------------------------------------

    /** A card type that the service offers. */
    public void seedType(String id, String name) throws JSONException
    {
        synchronized (_api)
        {
            _types.add(new JSONObject().put("id", id).put("name", name));
        }
    }

    /** A card that a user created; returns its id. */
    public String seedCard(String accountId, String typeId, String name) throws JSONException
    {
        synchronized (_api)
        {
            return create(accountId, typeId, name).id;
        }
    }

    /** An invite to the card made by one of its members (a link); returns its code. */
    public String seedInvite(String cardId, String accountId) throws JSONException
    {
        synchronized (_api)
        {
            Card card = _cards.get(cardId);
            return invite(card, memberOf(card, accountId), new JSONObject().put("type", "link")).getString("code");
        }
    }

    /** A user joins the card with an invite code; returns the member id. */
    public String seedJoin(String cardId, String accountId, String code) throws JSONException
    {
        synchronized (_api)
        {
            return join(_cards.get(cardId), accountId, code).getString("id");
        }
    }

    /** A member adds an event (e.g. "chat" with {msg}) to the activity; returns the event id. */
    public String seedEvent(String cardId, String accountId, String type, JSONObject data) throws JSONException
    {
        synchronized (_api)
        {
            Card card = _cards.get(cardId);
            return event(card, memberOf(card, accountId), type, data).getString("id");
        }
    }

    /** A member adds an object (its data, with "type"); returns the object id. */
    public String seedObject(String cardId, String accountId, JSONObject data) throws JSONException
    {
        synchronized (_api)
        {
            Card card = _cards.get(cardId);
            return addObject(card, memberOf(card, accountId), data).getString("id");
        }
    }

    /** A member removes an object. */
    public void seedRemoveObject(String cardId, String objectId) throws JSONException
    {
        synchronized (_api)
        {
            Card card = _cards.get(cardId);
            JSONObject object = card.objects.remove(objectId);
            event(card, card.members.get(object.getString("member_id")), "object_removed", new JSONObject().put("object_id", objectId));
        }
    }

    /** A member removes another member (or leaves, when both are the same). */
    public void seedRemoveMember(String cardId, String byAccountId, String accountId) throws JSONException
    {
        synchronized (_api)
        {
            Card card = _cards.get(cardId);
            JSONObject by = memberOf(card, byAccountId);
            String memberId = memberOf(card, accountId).getString("id");
            card.members.remove(memberId);
            event(card, by, "member_removed", new JSONObject().put("member_id", memberId));
        }
    }

    /** A card as the server has it: its fields, members, invites, objects and activity. */
    public JSONObject getCard(String cardId) throws JSONException
    {
        synchronized (_api)
        {
            Card card = _cards.get(cardId);
            return card == null ? null : new JSONObject(details(card, true, true, true).toString())
                .put("activity", new JSONArray(card.activity));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Calls
    // ---------------------------------------------------------------------------------------------

    /** Whether invites/<code> names a card invite. */
    static boolean isCardInvite(String[] s)
    {
        return s.length == 2 && (SdkTickets.base32ToLong(SdkTickets.cleanCode(s[1])) & 7) == CARD_INVITE;
    }

    /** invites/<code> of a card invite: the card it opens. */
    JSONObject inviteCall(String[] s) throws JSONException
    {
        String code = SdkTickets.cleanCode(s[1]);
        for (Card card : _cards.values())
        {
            for (JSONObject invite : card.invites.values())
            {
                if (invite.getString("code").equals(code))
                {
                    return SdkApi.ok(SdkApi.body().put("type", "card_invite").put("card", cardObject(card)));
                }
            }
        }
        return SdkApi.failure("invite_code", "unknown invite code");
    }

    /** cards, cards/types, cards/<id>[/…]. */
    JSONObject call(SdkApi.Account self, String[] s, StandInServer.Request request) throws JSONException
    {
        if (s.length == 1)
        {
            if (request.method.equals("POST"))
            {
                JSONObject body = request.json();
                if (type(body.optString("type_id")) == null)
                {
                    return SdkApi.failure("invalid_type", "no such card type");
                }
                return SdkApi.ok(merge(SdkApi.body(), cardObject(create(self.id, body.getString("type_id"), body.optString("name", null)))));
            }
            JSONArray cards = new JSONArray();
            for (Card card : _cards.values())
            {
                if (memberOf(card, self.id) != null)
                {
                    cards.put(cardObject(card));
                }
            }
            return array(cards);
        }
        if (s.length == 2 && s[1].equals("types"))
        {
            return array(new JSONArray(_types));
        }
        Card card = _cards.get(s[1]);
        JSONObject me = card == null ? null : memberOf(card, self.id);
        if (s.length == 3 && s[2].equals("join") && card != null)
        {
            return me != null ? SdkApi.ok(merge(SdkApi.body(), me)) : joinCall(card, self, request.param("invite_code"));
        }
        if (me == null)
        {
            return SdkApi.failure("invalid_access", "not a member of this card");
        }
        if (s.length == 2)
        {
            if (request.method.equals("PUT"))
            {
                card.name = request.json().optString("name", card.name);
                card.modified = SdkApi.now();
                event(card, me, "card_modified", new JSONObject().put("name", card.name));
                return SdkApi.ok(merge(SdkApi.body(), cardObject(card)));
            }
            return SdkApi.ok(merge(SdkApi.body(), details(card, "true".equals(request.param("members")),
                "true".equals(request.param("invites")), "true".equals(request.param("objects")))));
        }
        switch (s[2])
        {
            case "activity":
                if (request.method.equals("POST"))
                {
                    JSONObject body = request.json();
                    return SdkApi.ok(merge(SdkApi.body(), chat(card, me, body.optString("type"), body.optJSONObject("data"))));
                }
                return activity(card, request);
            case "members":
                return memberCall(card, me, s, request);
            case "invites":
                return inviteCall(card, me, s, request);
            case "objects":
                return objectCall(card, me, s, request);
            case "ticket":
            case "request":
                return ticketCall(card, me, s[2], request);
            default:
                return SdkApi.failure("not_found", request.path);
        }
    }

    private JSONObject joinCall(Card card, SdkApi.Account self, String code) throws JSONException
    {
        JSONObject member = join(card, self.id, code);
        return member == null ? SdkApi.failure("invalid_invite", "not an invite to this card") : SdkApi.ok(merge(SdkApi.body(), member));
    }

    /** The activity, newest first, after from_id / from_ts and before to_id / to_ts, at most limit events. */
    private JSONObject activity(Card card, StandInServer.Request request) throws JSONException
    {
        int from = 0;
        int to = card.activity.size();
        for (int i = 0; i < card.activity.size(); i++)
        {
            String id = card.activity.get(i).getString("id");
            if (id.equals(request.param("from_id")))
            {
                from = i + 1;
            }
            if (id.equals(request.param("to_id")))
            {
                to = i;
            }
        }
        if (request.param("from_id") != null && from == 0)
        {
            return SdkApi.failure("too_many_events", "the activity has no such event");
        }
        long fromTs = request.param("from_ts") == null ? Long.MIN_VALUE : SdkTickets.number(request.param("from_ts"));
        long toTs = request.param("to_ts") == null ? Long.MAX_VALUE : SdkTickets.number(request.param("to_ts"));
        long limit = request.param("limit") == null ? Long.MAX_VALUE : SdkTickets.number(request.param("limit"));
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (int i = from; i < to; i++)
        {
            long created = card.activity.get(i).getLong("created");
            if (created >= fromTs && created <= toTs)
            {
                events.add(card.activity.get(i));
            }
        }
        JSONArray reply = new JSONArray();
        boolean oldest = "oldest".equals(request.param("sort"));
        for (int i = 0; i < events.size() && i < limit; i++)
        {
            reply.put(events.get(oldest ? i : events.size() - 1 - i));
        }
        return array(reply);
    }

    /** cards/<id>/members/<m> (GET, DELETE), cards/<id>/members/<m>/request (POST: decline it). */
    private JSONObject memberCall(Card card, JSONObject me, String[] s, StandInServer.Request request) throws JSONException
    {
        JSONObject member = s.length > 3 ? card.members.get(s[3]) : null;
        if (member == null)
        {
            return SdkApi.failure("invalid_member", "no such member");
        }
        if (s.length == 5 && s[4].equals("request"))
        {
            JSONObject declined = member.optJSONObject("request");
            if (declined == null || !declined.getString("invite_code").equals(request.json().optString("invite_code")))
            {
                return SdkApi.failure("invalid_request", "no such request");
            }
            event(card, me, "member_declined_request", new JSONObject(declined.toString()));
            return SdkApi.ok(SdkApi.body());
        }
        if (request.method.equals("DELETE"))
        {
            card.members.remove(s[3]);
            event(card, me, "member_removed", new JSONObject().put("member_id", s[3]));
            return SdkApi.ok(SdkApi.body());
        }
        return SdkApi.ok(merge(SdkApi.body(), member));
    }

    /** cards/<id>/invites (POST), cards/<id>/invites/<i> (GET, DELETE). */
    private JSONObject inviteCall(Card card, JSONObject me, String[] s, StandInServer.Request request) throws JSONException
    {
        if (s.length == 3 && request.method.equals("POST"))
        {
            return SdkApi.ok(merge(SdkApi.body(), invite(card, me, request.json())));
        }
        JSONObject invite = s.length == 4 ? card.invites.get(s[3]) : null;
        if (invite == null)
        {
            return SdkApi.failure("invalid_invite", "no such invite");
        }
        if (request.method.equals("DELETE"))
        {
            card.invites.remove(s[3]);
            event(card, me, "invite_removed", new JSONObject().put("invite_id", s[3]));
            return SdkApi.ok(SdkApi.body());
        }
        return SdkApi.ok(merge(SdkApi.body(), invite));
    }

    /** cards/<id>/objects (POST), cards/<id>/objects/<o> (GET, PUT, DELETE). */
    private JSONObject objectCall(Card card, JSONObject me, String[] s, StandInServer.Request request) throws JSONException
    {
        if (s.length == 3 && request.method.equals("POST"))
        {
            return SdkApi.ok(merge(SdkApi.body(), addObject(card, me, request.json())));
        }
        JSONObject object = s.length == 4 ? card.objects.get(s[3]) : null;
        if (object == null)
        {
            return SdkApi.failure("invalid_object", "no such object");
        }
        switch (request.method)
        {
            case "PUT":
                JSONObject changes = request.json();
                for (String key : new String[] { "id", "type", "member_id", "user_id", "card_id" })
                {
                    changes.remove(key);
                }
                merge(object, changes);
                event(card, me, "object_updated", new JSONObject().put("object_id", s[3]));
                return SdkApi.ok(merge(SdkApi.body(), object));
            case "DELETE":
                card.objects.remove(s[3]);
                event(card, me, "object_removed", new JSONObject().put("object_id", s[3]));
                return SdkApi.ok(SdkApi.body());
            default:
                return SdkApi.ok(merge(SdkApi.body(), object));
        }
    }

    /**
     * cards/<id>/ticket|request: POST {[ticket_id,] invite_code, reference} puts the ticket that the
     * member shares (aspect 1) or requests (aspect 2) on the card; DELETE takes it off.
     */
    private JSONObject ticketCall(Card card, JSONObject me, String what, StandInServer.Request request) throws JSONException
    {
        String memberId = me.getString("id");
        boolean share = what.equals("ticket");
        if (request.method.equals("DELETE"))
        {
            if (me.remove(what) == null)
            {
                return SdkApi.failure("invalid_ticket", "nothing to stop");
            }
            event(card, me, share ? "member_stopped_sharing" : "member_stopped_requesting", new JSONObject().put("member_id", memberId));
            return SdkApi.ok(SdkApi.body());
        }
        JSONObject body = request.json();
        JSONObject ticket = new JSONObject().put("card_id", card.id).put("member_id", memberId).put("aspect", share ? 1 : 2)
            .put("ticket_id", body.opt("ticket_id")).put("invite_code", body.optString("invite_code"))
            .put("reference", body.opt("reference")).put("created", SdkApi.now());
        me.put(what, ticket).put("modified", SdkApi.now());
        event(card, me, share ? "member_started_sharing" : "member_started_requesting", new JSONObject().put("member_id", memberId));
        return SdkApi.ok(merge(SdkApi.body(), ticket));
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    private Card create(String accountId, String typeId, String name) throws JSONException
    {
        Card card = new Card();
        card.id = "c" + _api.nextId();
        card.typeId = typeId;
        card.name = name;
        card.created = SdkApi.now();
        card.modified = card.created;
        _cards.put(card.id, card);
        addMember(card, accountId, null, null);
        return card;
    }

    /** Adds the user with the invite of this code (null for the creator); null for a code of another card. */
    private JSONObject join(Card card, String accountId, String code) throws JSONException
    {
        JSONObject invite = null;
        for (JSONObject candidate : card.invites.values())
        {
            if (candidate.getString("code").equals(code == null ? null : SdkTickets.cleanCode(code)))
            {
                invite = candidate;
            }
        }
        if (invite == null)
        {
            return null;
        }
        JSONObject member = addMember(card, accountId, invite.getString("id"), card.members.get(invite.getString("inviter")));
        invite.put("invitee", descriptor(member));
        return member;
    }

    private JSONObject addMember(Card card, String accountId, String inviteId, JSONObject inviter) throws JSONException
    {
        long now = SdkApi.now();
        JSONObject member = new JSONObject().put("id", "m" + _api.nextId()).put("user_id", accountId).put("card_id", card.id)
            .put("invite_id", inviteId).put("created", now).put("modified", now).put("acknowledged", 0);
        if (inviter != null)
        {
            member.put("inviter", descriptor(inviter));
        }
        card.members.put(member.getString("id"), member);
        event(card, member, "member_added", new JSONObject().put("member_id", member.getString("id")));
        return member;
    }

    private JSONObject invite(Card card, JSONObject by, JSONObject request) throws JSONException
    {
        String code;
        do
        {
            code = SdkTickets.base32(((_random.nextLong() >>> 20) << 3) | CARD_INVITE);
        }
        while (inviteCall(new String[] { "invites", code }).getString("result").equals("ok"));
        String id = "i" + _api.nextId();
        JSONObject invite = new JSONObject().put("id", id).put("card_id", card.id).put("type", request.optString("type"))
            .put("name", request.opt("name")).put("address", request.opt("address")).put("subtype", request.opt("subtype"))
            .put("code", code).put("url", _api.origin() + "/" + code).put("status", "sent").put("created", SdkApi.now())
            .put("inviter", by.getString("id"));
        card.invites.put(id, invite);
        event(card, by, "invite_added", new JSONObject().put("invite_id", id));
        return invite;
    }

    private JSONObject addObject(Card card, JSONObject by, JSONObject data) throws JSONException
    {
        JSONObject object = new JSONObject(data.toString()).put("id", "o" + _api.nextId()).put("member_id", by.getString("id"))
            .put("user_id", by.getString("user_id")).put("card_id", card.id);
        card.objects.put(object.getString("id"), object);
        event(card, by, "object_added", new JSONObject().put("object_id", object.getString("id")));
        return object;
    }

    /** An event that the client posts; a read receipt ("chat_status") also moves the member's acknowledged time. */
    private JSONObject chat(Card card, JSONObject me, String type, JSONObject data) throws JSONException
    {
        JSONObject event = event(card, me, type, data == null ? new JSONObject() : data);
        if (type.equals("chat_status"))
        {
            me.put("acknowledged", event.getLong("created"));
            event(card, me, "member_state_updated", new JSONObject().put("member_id", me.getString("id")));
        }
        return event;
    }

    private JSONObject event(Card card, JSONObject by, String type, JSONObject data) throws JSONException
    {
        JSONObject event = new JSONObject().put("id", "e" + _api.nextId()).put("type", type).put("card_id", card.id)
            .put("member_id", by.getString("id")).put("user_id", by.getString("user_id")).put("created", SdkApi.now())
            .put("data", data);
        card.activity.add(event);
        return event;
    }

    private JSONObject type(String id)
    {
        for (JSONObject type : _types)
        {
            if (type.optString("id").equals(id))
            {
                return type;
            }
        }
        return null;
    }

    private static JSONObject memberOf(Card card, String accountId) throws JSONException
    {
        for (JSONObject member : card.members.values())
        {
            if (member.getString("user_id").equals(accountId))
            {
                return member;
            }
        }
        return null;
    }

    private static JSONObject cardObject(Card card) throws JSONException
    {
        return new JSONObject().put("id", card.id).put("type_id", card.typeId).put("name", card.name)
            .put("created", card.created).put("modified", card.modified);
    }

    private static JSONObject details(Card card, boolean members, boolean invites, boolean objects) throws JSONException
    {
        JSONObject details = cardObject(card);
        if (members)
        {
            details.put("members", new JSONArray(card.members.values()));
        }
        if (invites)
        {
            details.put("invites", new JSONArray(card.invites.values()));
        }
        if (objects)
        {
            details.put("objects", new JSONArray(card.objects.values()));
        }
        return details;
    }

    private static JSONObject descriptor(JSONObject member) throws JSONException
    {
        return new JSONObject().put("id", member.getString("id")).put("user_id", member.getString("user_id"))
            .put("card_id", member.getString("card_id"));
    }

    /** A reply whose body is a list: it carries no server time. */
    private static JSONObject array(JSONArray list) throws JSONException
    {
        return new JSONObject().put("result", "ok").put("body", list);
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException
    {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }
}
