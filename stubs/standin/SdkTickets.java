// Stand-in for the SDK server's tickets, invites and requests (part of SdkApi): tickets with their
// properties and their trail (data rows and location points, numbered so that viewers poll with
// "next"), invites of tickets, location requests, invite views, diagnostics.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SdkTickets
{
    /** Invite codes: base32 without I, L, O, U; the low 3 bits of the value are the code's aspect. */
    static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    static final int TICKET_INVITE = 1;
    static final int TICKET_REQUEST = 2;
    /** An invite counts as being viewed while its last fetch by a viewer is this recent (ms). */
    static final long VIEWING_WINDOW = 60000;

    static final class Ticket
    {
        String id;
        String ownerId;
        String device;
        String source;
        long start;
        long end;
        long endStamp;
        /** When the "completed" row came, 0 while the ticket is not completed. */
        long completed;
        /** Number of the next trail entry; viewers send back the last "next" they got. */
        long next = 1;
        /** Current properties by "pid/name". */
        final Map<String, JSONObject> properties = new LinkedHashMap<String, JSONObject>();
        final List<Entry> trail = new ArrayList<Entry>();
        final List<String> invites = new ArrayList<String>();
        final JSONArray diagnostics = new JSONArray();
    }

    /** One trail entry: a data row {t, pid, n, v}, or a location point (8 columns, null = missing). */
    static final class Entry
    {
        long seq;
        JSONObject row;
        Long[] point;
    }

    static final class Invite
    {
        String code;
        int aspect;
        String ownerId;
        String ticketId;
        /** The request's body (duration, end_time, message, destination, invites, no_reply, scenario). */
        JSONObject request;
        /** What the client reads back: id, type, subtype, name, address, url, text, status, created. */
        final JSONObject info = new JSONObject();
        String reference;
        String brand;
        boolean visible;
        long lastView;
        final Map<String, Long> viewers = new LinkedHashMap<String, Long>();
    }

    private final SdkApi _api;
    private final Map<String, Ticket> _tickets = new LinkedHashMap<String, Ticket>();
    private final Map<String, Invite> _invites = new LinkedHashMap<String, Invite>();
    private final Random _random = new Random();

    SdkTickets(SdkApi api)
    {
        _api = api;
    }

    // ---------------------------------------------------------------------------------------------
    // Calls
    // ---------------------------------------------------------------------------------------------

    /** users/self/create_ticket, users/self/tickets, users/self/create_request. */
    JSONObject userCall(SdkApi.Account self, SdkApi.Token token, String what, StandInServer.Request request) throws JSONException
    {
        switch (what)
        {
            case "create_ticket":
                Ticket ticket = create(self.id, token.device, number(request.param("duration")), request.param("source"));
                return SdkApi.ok(ticketObject(ticket, token, true, true, false, SdkApi.body()));
            case "tickets":
                return SdkApi.ok(SdkApi.body().put("tickets", list(self, token, request)));
            case "create_request":
                Invite invite = newInvite(TICKET_REQUEST, self, request);
                invite.request = request.json();
                return SdkApi.ok(inviteReply(invite));
            default:
                return SdkApi.failure("not_found", request.path);
        }
    }

    /** tickets/append_data|append_location|append_diagnostics?ids=, tickets/<id>/expire|delete|create_invite. */
    JSONObject ticketCall(SdkApi.Account self, SdkApi.Token token, String[] s, StandInServer.Request request) throws JSONException
    {
        if (s.length == 2)
        {
            List<Ticket> tickets = new ArrayList<Ticket>();
            for (String id : String.valueOf(request.param("ids")).split(","))
            {
                Ticket ticket = _tickets.get(id);
                if (ticket == null || !ticket.ownerId.equals(self.id))
                {
                    return SdkApi.failure("not_found", "ticket " + id);
                }
                tickets.add(ticket);
            }
            JSONArray rows = request.jsonArray();
            for (Ticket ticket : tickets)
            {
                switch (s[1])
                {
                    case "append_data":
                        appendRows(ticket, rows);
                        break;
                    case "append_diagnostics":
                        for (int i = 0; i < rows.length(); i++)
                        {
                            ticket.diagnostics.put(rows.get(i));
                        }
                        break;
                    case "append_location":
                        appendLocations(ticket, rows);
                        break;
                    default:
                        return SdkApi.failure("not_found", request.path);
                }
            }
            return SdkApi.ok(SdkApi.body());
        }
        Ticket ticket = s.length == 3 ? _tickets.get(s[1]) : null;
        if (ticket == null || !ticket.ownerId.equals(self.id))
        {
            return SdkApi.failure("not_found", request.path);
        }
        long now = SdkApi.now();
        switch (s[2])
        {
            case "expire":
                if (ticket.end <= now)
                {
                    return SdkApi.failure("incorrect_state", "the ticket has expired");
                }
                appendRow(ticket, new JSONObject().put("t", now).put("pid", 0).put("n", "end_time").put("v", now));
                return SdkApi.ok(SdkApi.body().put("end_time", ticket.end));
            case "delete":
                _tickets.remove(ticket.id);
                _invites.keySet().removeAll(ticket.invites);
                return SdkApi.ok(SdkApi.body());
            case "set_ownership":
                JSONObject refused = _api.handoff.setOwnership(ticket, token, request);
                return refused != null ? refused : SdkApi.ok(ticketObject(ticket, token, true, true, "true".equals(request.param("viewers")), SdkApi.body()));
            case "create_invite":
                Invite invite = newInvite(TICKET_INVITE, self, request);
                invite.ticketId = ticket.id;
                ticket.invites.add(invite.code);
                return SdkApi.ok(inviteReply(invite));
            default:
                return SdkApi.failure("not_found", request.path);
        }
    }

    /** invites/<code>[/properties], invites/<code>/delete, invites/<code>/update?status=. */
    JSONObject inviteCall(SdkApi.Account self, String[] s, StandInServer.Request request) throws JSONException
    {
        Invite invite = s.length > 1 ? _invites.get(cleanCode(s[1])) : null;
        Ticket ticket = invite == null || invite.ticketId == null ? null : _tickets.get(invite.ticketId);
        if (invite == null || (invite.aspect == TICKET_INVITE && ticket == null) || s.length > 3)
        {
            return SdkApi.failure("invite_code", "unknown invite code");
        }
        String action = s.length == 3 ? s[2] : "";
        if (action.equals("delete") || action.equals("update"))
        {
            if (!invite.ownerId.equals(self.id))
            {
                return SdkApi.failure("invite_code", "not an invite of this user");
            }
            if (action.equals("delete"))
            {
                _invites.remove(invite.code);
                if (ticket != null)
                {
                    ticket.invites.remove(invite.code);
                }
            }
            else
            {
                invite.info.put("status", request.param("status"));
            }
            return SdkApi.ok(SdkApi.body());
        }
        boolean properties = action.equals("properties");
        if (!properties && !action.isEmpty())
        {
            return SdkApi.failure("not_found", request.path);
        }
        if (!invite.ownerId.equals(self.id))
        {
            invite.lastView = SdkApi.now();
            invite.viewers.put(self.id, invite.lastView);
        }
        SdkApi.Account owner = _api.account(invite.ownerId);
        if (invite.aspect == TICKET_REQUEST)
        {
            return SdkApi.ok(SdkApi.body().put("type", "ticket_request").put("reference", invite.reference)
                .put("user", _api.user(owner)).put("request", requestObject(invite.request)));
        }
        // "type" comes first: the client hands the rest of the body to the ticket reader it picks.
        JSONObject body = SdkApi.body().put("type", "ticket_invite").put("reference", invite.reference);
        long next = number(request.param("next"));
        if (!properties)
        {
            body.put("next", ticket.next);
        }
        if (properties || next == 0)
        {
            JSONArray rows = properties(ticket);
            rows.put(row(ticket.start, "owner", owner.id));
            if (owner.nickname != null)
            {
                rows.put(row(ticket.start, "name", owner.nickname));
            }
            if (owner.avatarUrl != null)
            {
                rows.put(row(ticket.start, "avatar", owner.avatarUrl));
            }
            body.put("properties", rows).put("recipients", recipients(ticket));
        }
        else
        {
            JSONArray rows = new JSONArray();
            for (Entry entry : ticket.trail)
            {
                if (entry.row != null && entry.seq >= next)
                {
                    rows.put(entry.row);
                }
            }
            body.put("data", rows);
        }
        return SdkApi.ok(properties ? body : body.put("location", location(ticket, next)));
    }

    /** An image of the trail behind an invite (invites/<code>/snapshot?src&width&height). */
    StandInServer.Reply snapshot(String code, StandInServer.Request request) throws Exception
    {
        Invite invite = _invites.get(cleanCode(code));
        Ticket ticket = invite == null || invite.ticketId == null ? null : _tickets.get(invite.ticketId);
        if (ticket == null)
        {
            return new StandInServer.Reply(404, "text/plain", new byte[0]);
        }
        List<double[]> points = new ArrayList<double[]>();
        for (Entry entry : ticket.trail)
        {
            if (entry.point != null)
            {
                points.add(new double[] { entry.point[1] / 1e6, entry.point[2] / 1e6 });
            }
        }
        int width = (int) number(request.param("width"));
        int height = (int) number(request.param("height"));
        return new StandInServer.Reply(200, "image/png", SdkRoute.drawTrail(points, width > 0 ? width : 320, height > 0 ? height : 240));
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    Ticket create(String ownerId, String device, long duration, String source)
    {
        Ticket ticket = new Ticket();
        ticket.id = "t" + _api.nextId();
        ticket.ownerId = ownerId;
        ticket.device = device;
        ticket.source = source;
        ticket.start = SdkApi.now();
        ticket.end = ticket.start + duration;
        ticket.endStamp = ticket.start;
        _tickets.put(ticket.id, ticket);
        return ticket;
    }

    String seedInvite(String ticketId, String type) throws JSONException
    {
        Ticket ticket = _tickets.get(ticketId);
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("type", type);
        query.put("send", "client");
        Invite invite = newInvite(TICKET_INVITE, _api.account(ticket.ownerId),
            new StandInServer.Request("POST", "tickets/" + ticketId + "/create_invite", query, null, null));
        invite.ticketId = ticketId;
        ticket.invites.add(invite.code);
        return invite.code;
    }

    void seedLocation(String ticketId, long time, double lat, double lng)
    {
        appendPoint(_tickets.get(ticketId), new Long[] { time, Math.round(lat * 1e6), Math.round(lng * 1e6), null, null, null, null, null });
    }

    void seedData(String ticketId, long partnerId, String name, Object value) throws JSONException
    {
        appendRow(_tickets.get(ticketId), new JSONObject().put("t", SdkApi.now()).put("pid", partnerId).put("n", name)
            .put("v", value == null ? JSONObject.NULL : value));
    }

    JSONObject describeTicket(String id) throws JSONException
    {
        Ticket ticket = _tickets.get(id);
        if (ticket == null)
        {
            return null;
        }
        JSONObject out = ticketObject(ticket, null, true, true, true, new JSONObject());
        return out.put("owner", ticket.ownerId).put("device", ticket.device).put("source", ticket.source)
            .put("start_time", ticket.start).put("end_time", ticket.end)
            .put("completed", ticket.completed != 0).put("next", ticket.next).put("location", location(ticket, 0))
            .put("diagnostics", ticket.diagnostics);
    }

    JSONObject describeInvite(String code) throws JSONException
    {
        Invite invite = _invites.get(cleanCode(code));
        if (invite == null)
        {
            return null;
        }
        return new JSONObject(invite.info.toString()).put("owner", invite.ownerId).put("ticket", invite.ticketId)
            .put("request", invite.request).put("reference", invite.reference).put("brand", invite.brand)
            .put("visible", invite.visible).put("viewers", new JSONObject(invite.viewers));
    }

    /**
     * Applies data rows: a null value clears a property; "end_time" and "completed" (partner 0)
     * change the ticket itself. Every row goes on the trail that viewers poll.
     */
    private void appendRows(Ticket ticket, JSONArray rows) throws JSONException
    {
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.getJSONObject(i);
            appendRow(ticket, new JSONObject().put("t", row.optLong("t", SdkApi.now())).put("pid", row.optLong("pid"))
                .put("n", row.optString("n")).put("v", row.isNull("v") ? JSONObject.NULL : row.get("v")));
        }
    }

    /** Points coded as location() sends them back: column differences, null for a missing value. */
    private static void appendLocations(Ticket ticket, JSONArray points) throws JSONException
    {
        long[] previous = new long[8];
        for (int i = 0; i < points.length(); i++)
        {
            JSONArray coded = points.getJSONArray(i);
            Long[] point = new Long[8];
            for (int c = 0; c < 8; c++)
            {
                boolean missing = c >= coded.length() || coded.isNull(c);
                point[c] = missing ? null : previous[c] + coded.getLong(c);
                previous[c] = missing ? 0 : point[c];
            }
            appendPoint(ticket, point);
        }
    }

    private static void appendPoint(Ticket ticket, Long[] point)
    {
        Entry entry = new Entry();
        entry.seq = ticket.next++;
        entry.point = point;
        ticket.trail.add(entry);
    }

    private void appendRow(Ticket ticket, JSONObject row) throws JSONException
    {
        long pid = row.getLong("pid");
        String name = row.getString("n");
        boolean cleared = row.isNull("v");
        if (pid == 0 && name.equals("end_time") && !cleared)
        {
            ticket.end = row.getLong("v");
            ticket.endStamp = row.getLong("t");
        }
        else if (pid == 0 && name.equals("completed") && !cleared)
        {
            ticket.completed = row.getLong("t");
        }
        else if (cleared)
        {
            ticket.properties.remove(pid + "/" + name);
        }
        else
        {
            ticket.properties.put(pid + "/" + name, row);
        }
        Entry entry = new Entry();
        entry.seq = ticket.next++;
        entry.row = row;
        ticket.trail.add(entry);
    }

    private Invite newInvite(int aspect, SdkApi.Account owner, StandInServer.Request request) throws JSONException
    {
        Invite invite = new Invite();
        do
        {
            invite.code = base32(((_random.nextLong() >>> 20) << 3) | aspect);
        }
        while (_invites.containsKey(invite.code));
        invite.aspect = aspect;
        invite.ownerId = owner.id;
        invite.reference = request.param("reference");
        invite.brand = request.param("brand");
        invite.visible = "all".equals(request.param("visible"));
        String url = _api.origin() + "/" + invite.code;
        String message = request.param("text");
        String text = (owner.nickname == null ? "A user" : owner.nickname)
            + (aspect == TICKET_REQUEST ? " asks for your location" : " shares a location with you")
            + (message == null || message.isEmpty() ? "" : ": " + message) + " " + url;
        invite.info.put("id", invite.code).put("type", request.param("type")).put("subtype", request.param("subtype"))
            .put("name", request.param("name")).put("address", request.param("address")).put("url", url).put("text", text)
            .put("status", "server".equals(request.param("send")) ? "sent" : "client").put("created", SdkApi.now());
        _invites.put(invite.code, invite);
        return invite;
    }

    // ---------------------------------------------------------------------------------------------
    // Replies
    // ---------------------------------------------------------------------------------------------

    private static JSONObject inviteReply(Invite invite) throws JSONException
    {
        JSONObject body = SdkApi.body();
        for (String key : new String[] { "id", "status", "url", "text", "created" })
        {
            body.put(key, invite.info.get(key));
        }
        return body;
    }

    /** The ticket object of create_ticket and of the ticket list. */
    private JSONObject ticketObject(Ticket ticket, SdkApi.Token token, boolean properties, boolean invites, boolean viewers,
        JSONObject into) throws JSONException
    {
        into.put("id", ticket.id).put("sibling", token != null && !Objects.equals(token.device, ticket.device));
        // Without properties=true a ticket still carries its times, which the client merges.
        into.put("properties", properties ? properties(ticket) : times(ticket));
        if (invites)
        {
            JSONArray list = new JSONArray();
            long now = SdkApi.now();
            for (String code : ticket.invites)
            {
                Invite invite = _invites.get(code);
                JSONObject one = new JSONObject(invite.info.toString());
                if (viewers)
                {
                    int viewing = 0;
                    for (long seen : invite.viewers.values())
                    {
                        viewing += now - seen < VIEWING_WINDOW ? 1 : 0;
                    }
                    one.put("last_view", invite.lastView).put("viewers", invite.viewers.size()).put("viewing", viewing);
                }
                list.put(one);
            }
            into.put("invites", list);
        }
        return into;
    }

    /** users/self/tickets?invites&properties&viewers&state=active&siblings&min_end_time. */
    private JSONArray list(SdkApi.Account self, SdkApi.Token token, StandInServer.Request request) throws JSONException
    {
        boolean active = "active".equals(request.param("state"));
        boolean siblings = "true".equals(request.param("siblings"));
        long minEndTime = number(request.param("min_end_time"));
        long now = SdkApi.now();
        JSONArray list = new JSONArray();
        for (Ticket ticket : _tickets.values())
        {
            boolean sibling = !Objects.equals(token.device, ticket.device);
            if (ticket.ownerId.equals(self.id) && (siblings || !sibling) && (!active || ticket.end > now)
                && ticket.end >= minEndTime)
            {
                list.put(ticketObject(ticket, token, "true".equals(request.param("properties")),
                    "true".equals(request.param("invites")), "true".equals(request.param("viewers")), new JSONObject()));
            }
        }
        return list;
    }

    /** The ticket's times: start_time, end_time and, once it came, completed. */
    private static JSONArray times(Ticket ticket) throws JSONException
    {
        JSONArray rows = new JSONArray().put(row(ticket.start, "start_time", ticket.start))
            .put(row(ticket.endStamp, "end_time", ticket.end));
        if (ticket.completed != 0)
        {
            rows.put(row(ticket.completed, "completed", true));
        }
        return rows;
    }

    /** The current properties: the times and the rows that clients appended. */
    private static JSONArray properties(Ticket ticket) throws JSONException
    {
        JSONArray rows = times(ticket);
        for (JSONObject row : ticket.properties.values())
        {
            rows.put(row);
        }
        return rows;
    }

    private static JSONObject row(long time, String name, Object value) throws JSONException
    {
        return new JSONObject().put("t", time).put("pid", 0).put("n", name).put("v", value);
    }

    /** The ticket's invites as viewers see them: the code's value as id, type, subtype, name, address. */
    private JSONArray recipients(Ticket ticket) throws JSONException
    {
        JSONArray list = new JSONArray();
        for (String code : ticket.invites)
        {
            JSONObject info = _invites.get(code).info;
            list.put(new JSONObject().put("id", base32ToLong(code)).put("type", info.opt("type"))
                .put("subtype", info.opt("subtype")).put("name", info.opt("name")).put("address", info.opt("address")));
        }
        return list;
    }

    /**
     * The trail's points from entry {@code next} on, each [t, lat·1e6, lng·1e6, speed·100, heading,
     * altitude, hacc, vacc] as the difference to the point before; null marks a missing value and
     * makes the next value of its column absolute.
     */
    private static JSONArray location(Ticket ticket, long next)
    {
        JSONArray list = new JSONArray();
        long[] previous = new long[8];
        for (Entry entry : ticket.trail)
        {
            if (entry.point == null || entry.seq < next)
            {
                continue;
            }
            JSONArray point = new JSONArray();
            for (int i = 0; i < 8; i++)
            {
                Long value = entry.point[i];
                point.put(value == null ? JSONObject.NULL : (Object) (value - previous[i]));
                previous[i] = value == null ? 0 : value;
            }
            list.put(point);
        }
        return list;
    }

    /** A request as the viewer's client reads it; its first invite is the one to reply to. */
    private static JSONObject requestObject(JSONObject request) throws JSONException
    {
        JSONObject out = new JSONObject().put("duration", request.optLong("duration"))
            .put("message", request.opt("message")).put("destination", request.opt("destination"));
        if (request.has("end_time"))
        {
            out.put("end_time", request.getLong("end_time"));
        }
        JSONArray invites = request.optJSONArray("invites");
        if (invites != null && invites.length() > 0)
        {
            out.put("recipient", invites.get(0));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    static String base32(long value)
    {
        StringBuilder code = new StringBuilder();
        do
        {
            code.insert(0, ALPHABET.charAt((int) (value & 31)));
            value >>>= 5;
        }
        while (value != 0);
        return code.toString();
    }

    static long base32ToLong(String code)
    {
        long value = 0;
        for (int i = 0; i < code.length(); i++)
        {
            value = (value << 5) | ALPHABET.indexOf(code.charAt(i));
        }
        return value;
    }

    /** A code as typed: separators dropped, upper case, O read as 0, I and L as 1. */
    static String cleanCode(String code)
    {
        StringBuilder clean = new StringBuilder();
        for (char c : code.toUpperCase().toCharArray())
        {
            if (c != '-' && !Character.isWhitespace(c))
            {
                clean.append(c == 'O' ? '0' : (c == 'I' || c == 'L') ? '1' : c);
            }
        }
        return clean.toString();
    }

    static long number(String text)
    {
        try
        {
            return text == null ? 0 : Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
