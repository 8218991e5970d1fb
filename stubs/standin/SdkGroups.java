// Stand-in for the SDK server's groups (part of SdkApi): named groups with their members (each with
// the invite code of the ticket it shares with the group), a numbered log of membership events
// (join, leave, invite, swap) that trackers poll with "next", the invites sent to a group, leaving.
// Groups and the other users' membership are seeded, as other users' clients would have made them.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkGroups
{
    /** Aspect (low 3 bits) of the codes of invites sent to a group; ticket invites, requests and cards use 1 to 3. */
    static final int GROUP_INVITE = 4;

    static final class Group
    {
        String name;
        boolean open;
        /** Members: user id to the invite code of the ticket shared with the group ("" for none). */
        final Map<String, String> members = new LinkedHashMap<String, String>();
        /** Events {type, member, invite}, the n-th numbered n. */
        final List<JSONObject> events = new ArrayList<JSONObject>();
        final JSONArray invites = new JSONArray();
    }

    private final SdkApi _api;
    /** Groups by lower-case name: names are compared ignoring case. */
    private final Map<String, Group> _groups = new LinkedHashMap<String, Group>();

    SdkGroups(SdkApi api)
    {
        _api = api;
    }

    // ---------------------------------------------------------------------------------------------
    // Seeding and inspection
    // ---------------------------------------------------------------------------------------------

    /** A group as its founder made it; a public one can be viewed by anyone. */
    public void seedGroup(String name, boolean open)
    {
        synchronized (_api)
        {
            Group group = new Group();
            group.name = name;
            group.open = open;
            _groups.put(name.toLowerCase(), group);
        }
    }

    /**
     * A user joins the group, or moves to another invite code (an "invite" event), sharing the
     * ticket of that code (null for none) with it, as the user's client would.
     */
    public void seedMember(String name, String accountId, String inviteCode) throws JSONException
    {
        synchronized (_api)
        {
            Group group = _groups.get(name.toLowerCase());
            boolean known = group.members.containsKey(accountId);
            group.members.put(accountId, inviteCode == null ? "" : inviteCode);
            event(group, known ? "invite" : "join", accountId);
        }
    }

    /** A user leaves the group, as the user's client would. */
    public void seedLeave(String name, String accountId) throws JSONException
    {
        synchronized (_api)
        {
            Group group = _groups.get(name.toLowerCase());
            group.members.remove(accountId);
            event(group, "leave", accountId);
        }
    }

    /** A group as the server has it: name, public, members {id: invite}, invites sent to it. */
    public JSONObject getGroup(String name) throws JSONException
    {
        synchronized (_api)
        {
            Group group = _groups.get(name.toLowerCase());
            return group == null ? null : new JSONObject().put("name", group.name).put("public", group.open)
                .put("members", new JSONObject(group.members)).put("invites", new JSONArray(group.invites.toString()));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Calls
    // ---------------------------------------------------------------------------------------------

    /** groups/<id>, groups/<id>/events?next=, groups/<id>/leave, groups/<id>/member/<u>, groups/<id>/create_invite. */
    JSONObject call(SdkApi.Account self, String[] s, StandInServer.Request request) throws JSONException
    {
        Group group = s.length > 1 ? _groups.get(s[1].toLowerCase()) : null;
        if (group == null)
        {
            return SdkApi.failure("not_found", "no such group");
        }
        boolean member = group.members.containsKey(self.id);
        if (!group.open && !member)
        {
            return SdkApi.failure("access_denied", "not a member of this group");
        }
        String action = s.length > 2 ? s[2] : "";
        switch (action)
        {
            case "":
                return SdkApi.ok(describe(group, SdkApi.body()));
            case "events":
                long next = SdkTickets.number(request.param("next"));
                JSONArray events = new JSONArray();
                for (int i = (int) Math.max(next, 1); i <= group.events.size(); i++)
                {
                    events.put(group.events.get(i - 1));
                }
                return SdkApi.ok(SdkApi.body().put("type", "events").put("next", group.events.size() + 1).put("events", events));
            case "member":
                String invite = s.length == 4 ? group.members.get(s[3]) : null;
                return invite == null ? SdkApi.failure("not_found", "not a member")
                    : SdkApi.ok(SdkApi.body().put("id", s[3]).put("invite", invite));
            case "leave":
                if (!member)
                {
                    return SdkApi.failure("not_member", "not a member of this group");
                }
                group.members.remove(self.id);
                event(group, "leave", self.id);
                return SdkApi.ok(SdkApi.body());
            case "create_invite":
                String code = SdkTickets.base32((_api.nextId() << 3) | GROUP_INVITE);
                String url = _api.origin() + "/!" + group.name;
                JSONObject sent = new JSONObject().put("id", code).put("from", self.id).put("type", request.param("type"))
                    .put("name", request.param("name")).put("address", request.param("address")).put("url", url)
                    .put("text", "Join the group " + group.name + ": " + url)
                    .put("status", "server".equals(request.param("send")) ? "sent" : "client").put("created", SdkApi.now());
                group.invites.put(sent);
                JSONObject body = SdkApi.body();
                for (String key : new String[] { "id", "status", "url", "text", "created" })
                {
                    body.put(key, sent.get(key));
                }
                return SdkApi.ok(body);
            default:
                return SdkApi.failure("not_found", request.path);
        }
    }

    /** The group as groups/<id> gives it: name, public, the number of its last event, members. */
    private static JSONObject describe(Group group, JSONObject body) throws JSONException
    {
        JSONArray members = new JSONArray();
        for (Map.Entry<String, String> member : group.members.entrySet())
        {
            members.put(new JSONObject().put("id", member.getKey()).put("invite", member.getValue()));
        }
        return body.put("name", group.name).put("public", group.open).put("events", group.events.size()).put("members", members);
    }

    private static void event(Group group, String type, String accountId) throws JSONException
    {
        group.events.add(new JSONObject().put("type", type).put("member", accountId).put("invite", group.members.get(accountId)));
    }
}
