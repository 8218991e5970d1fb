// Stand-in for the fleet layer's server (part of StandInServer): organizations, agents, sessions,
// tasks, operations and pickups, kept in memory. Test data is seeded through the public seed* calls;
// everything else comes from what the client sends under /api/v1/.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetApi
{
    static final String ROOT = "api/v1/";
    /** Seconds that an access token stays valid. */
    static final long TOKEN_LIFETIME = 3600;

    private final StandInServer _server;
    private final Map<Long, JSONObject> _orgs = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> _agents = new LinkedHashMap<Long, JSONObject>();
    private final Map<String, Long> _agentByUsername = new LinkedHashMap<String, Long>();
    private final Map<Long, String> _passwords = new LinkedHashMap<Long, String>();
    private final Map<String, Long> _tokens = new LinkedHashMap<String, Long>();
    private final Map<String, Long> _tokenExpiry = new LinkedHashMap<String, Long>();
    private final Map<Long, JSONObject> _tasks = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> _sessions = new LinkedHashMap<Long, JSONObject>();
    private final Map<String, JSONObject> _pickups = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> _diagnostics = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<String> _events = Collections.synchronizedList(new ArrayList<String>());

    FleetApi(StandInServer server)
    {
        _server = server;
    }

    // ---------------------------------------------------------------------------------------------
    // Seeding: what an organization's administrators would have set up.
    // ---------------------------------------------------------------------------------------------

    /** Adds an organization; {@code org} holds name, config, global, base_location …; returns its id. */
    public synchronized long seedOrganization(JSONObject org) throws JSONException
    {
        long id = _server.nextId();
        _orgs.put(id, new JSONObject(org.toString()).put("_id", id));
        return id;
    }

    /** Adds an agent of an organization with its sign-in credentials; returns its id. */
    public synchronized long seedAgent(long orgId, String name, String username, String password) throws JSONException
    {
        long id = _server.nextId();
        JSONObject agent = new JSONObject().put("_id", id).put("org_id", orgId).put("name", name)
            .put("email", username).put("roles", new JSONArray()).put("tags", new JSONArray());
        _agents.put(id, agent);
        _agentByUsername.put(username, id);
        _passwords.put(id, password);
        return id;
    }

    /** Gives an agent the SDK account that the fleet layer signs in with. */
    public synchronized void linkSdkAccount(long agentId, String sdkUser, String sdkPassword, String deviceId) throws JSONException
    {
        _agents.get(agentId).put("briroto_username", sdkUser).put("briroto_password", sdkPassword)
            .put("briroto_device_id", deviceId);
    }

    /** Adds a task for an agent; {@code task} holds description, destination, due_time …; returns its id. */
    public synchronized long seedTask(long agentId, JSONObject task) throws JSONException
    {
        long id = _server.nextId();
        JSONObject copy = new JSONObject(task.toString()).put("_id", id).put("agent_id", agentId);
        if (!copy.has("order"))
        {
            copy.put("order", id);
        }
        _tasks.put(id, copy);
        return id;
    }

    /** Adds a session of an agent over the given tasks, in that order, created until one of them starts; returns its id. */
    public synchronized long seedSession(long agentId, String description, long... taskIds) throws JSONException
    {
        long id = _server.nextId();
        JSONObject session = new JSONObject().put("_id", id).put("agent_id", agentId)
            .put("org_id", _agents.get(agentId).getLong("org_id")).put("description", description)
            .put("created_time", System.currentTimeMillis());
        JSONArray ids = new JSONArray();
        for (long taskId : taskIds)
        {
            ids.put(taskId);
        }
        _sessions.put(id, session.put("task_ids", ids));
        return id;
    }

    /** Adds a pickup of an organization; {@code pickup} holds description, phase, request.name …; returns its id. */
    public synchronized String seedPickup(long orgId, JSONObject pickup) throws JSONException
    {
        String id = "p" + _server.nextId();
        JSONObject copy = new JSONObject(pickup.toString()).put("id", id).put("org_id", orgId)
            .put("created_time", System.currentTimeMillis());
        if (!copy.has("agent_id"))
        {
            copy.put("agent_id", -1);
        }
        _pickups.put(id, copy);
        return id;
    }

    /** The items that diagnostics uploads brought. */
    public List<JSONObject> getDiagnostics()
    {
        synchronized (_diagnostics)
        {
            return new ArrayList<JSONObject>(_diagnostics);
        }
    }

    /** What the client reported that has no other trace: "arrived 12", "left 12", "logout" … */
    public List<String> getEvents()
    {
        synchronized (_events)
        {
            return new ArrayList<String>(_events);
        }
    }

    public synchronized JSONObject getTask(long id)
    {
        return _tasks.get(id);
    }

    public synchronized JSONObject getPickup(String id)
    {
        return _pickups.get(id);
    }

    public synchronized JSONObject getAgent(long id)
    {
        return _agents.get(id);
    }

    /** The organization as stored, so that a test can change it as its administrators would. */
    public synchronized JSONObject getOrganization(long id)
    {
        return _orgs.get(id);
    }

    /** Makes an access token expire, as time would. */
    public synchronized void expireToken(String token)
    {
        _tokenExpiry.put(token, 0L);
    }

    // ---------------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------------

    synchronized StandInServer.Reply handle(StandInServer.Request request) throws JSONException
    {
        if (request.path.equals("account/login"))
        {
            return StandInServer.Reply.json(login(request.json()));
        }
        Long self = agentOf(request.token);
        if (self == null)
        {
            return StandInServer.Reply.json(failure("invalid_token"));
        }
        if (request.path.equals("account/logout"))
        {
            _tokens.remove(request.token);
            _events.add("logout " + self);
            return StandInServer.Reply.json(ok(new JSONObject()));
        }
        if (request.path.equals("batch"))
        {
            JSONArray results = new JSONArray();
            JSONArray calls = request.jsonArray();
            for (int i = 0; i < calls.length(); i++)
            {
                JSONObject call = calls.getJSONObject(i);
                String url = call.getString("url");
                int q = url.indexOf('?');
                String path = (q < 0 ? url : url.substring(0, q)).replaceFirst("^/?" + ROOT, "");
                byte[] body = call.has("body") ? call.get("body").toString().getBytes(StandardCharsets.UTF_8) : null;
                StandInServer.Request one = new StandInServer.Request(call.optString("method", "GET"), path,
                    StandInServer.query(q < 0 ? null : url.substring(q + 1)), body, request.token);
                results.put(new JSONObject().put("code", 200).put("body", call(self, one)));
            }
            return StandInServer.Reply.json(ok(results));
        }
        return StandInServer.Reply.json(call(self, request));
    }

    private JSONObject login(JSONObject body) throws JSONException
    {
        Long id = _agentByUsername.get(body.optString("username"));
        if (id == null || !_passwords.get(id).equals(body.optString("password")))
        {
            return failure("invalid_credentials");
        }
        String token = StandInServer.newSecret();
        _tokens.put(token, id);
        _tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
        return ok(new JSONObject().put("access_token", token).put("expires_in", TOKEN_LIFETIME));
    }

    /**
     * Tokens that the server handed out at login, and tokens that the app brought that name an agent
     * ("agent:<id>", as an identity provider of the organization would issue them).
     */
    private Long agentOf(String token)
    {
        if (token == null)
        {
            return null;
        }
        Long id = _tokens.get(token);
        if (id != null)
        {
            return _tokenExpiry.get(token) > System.currentTimeMillis() ? id : null;
        }
        if (token.startsWith("agent:"))
        {
            try
            {
                long agent = Long.parseLong(token.substring(6));
                return _agents.containsKey(agent) ? agent : null;
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        return null;
    }

    /** One API call by the agent {@code self}: the reply's envelope, {result, body} or {result, error}. */
    private JSONObject call(long self, StandInServer.Request request) throws JSONException
    {
        String[] s = request.segments();
        JSONObject me = _agents.get(self);
        long orgId = me.getLong("org_id");
        switch (s[0])
        {
            case "org":
                if (s.length == 2 && s[1].equals("self"))
                {
                    return ok(_orgs.get(orgId));
                }
                if (s.length == 3 && id(s[1]) == orgId && s[2].equals("agents"))
                {
                    JSONArray list = new JSONArray();
                    for (JSONObject agent : _agents.values())
                    {
                        if (agent.getLong("org_id") == orgId)
                        {
                            list.put(agent);
                        }
                    }
                    return ok(list);
                }
                if (s.length == 3 && id(s[1]) == orgId && s[2].equals("pickups"))
                {
                    return ok(new JSONObject().put("pickups", pickups(orgId, request.param("state"))));
                }
                break;
            case "agent":
                return agentCall(self, orgId, s, request);
            case "task":
                return taskCall(self, s, request);
            case "operation":
                if (s.length == 3 && s[2].equals("complete"))
                {
                    for (JSONObject task : _tasks.values())
                    {
                        JSONObject op = task.optJSONObject("operation");
                        if (op != null && op.getLong("_id") == id(s[1]))
                        {
                            op.put("completed", true);
                            task.put("completed_time", System.currentTimeMillis()).put("state", "completed");
                            return ok(op);
                        }
                    }
                    return failure("not_found");
                }
                break;
            case "session":
                return sessionCall(self, s, request);
            case "pickup":
                return pickupCall(self, orgId, s, request);
            case "diagnostics":
                if (s.length == 2 && s[1].equals("upload"))
                {
                    JSONArray items = request.json().optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++)
                    {
                        _diagnostics.add(items.getJSONObject(i));
                    }
                    return ok(new JSONObject());
                }
                break;
            default:
                break;
        }
        return failure("not_found");
    }

    private JSONObject agentCall(long self, long orgId, String[] s, StandInServer.Request request) throws JSONException
    {
        if (s.length == 2 && s[1].equals("self"))
        {
            return ok(_agents.get(self));
        }
        if (s.length == 2 && s[1].equals("create"))
        {
            JSONObject body = request.json();
            String username = body.optString("username");
            if (username.isEmpty() || _agentByUsername.containsKey(username))
            {
                return failure("username_taken");
            }
            long id = seedAgent(orgId, body.optString("name"), username, body.optString("password"));
            return ok(_agents.get(id));
        }
        if (s.length == 3 && s[1].equals("self") && s[2].equals("feedback"))
        {
            _events.add("feedback " + self + " " + request.text());
            return ok(new JSONObject());
        }
        if (s.length == 3 && s[1].equals("self") && s[2].equals("tasks"))
        {
            return ok(tasks(self, request.param("ids")));
        }
        long id = s.length > 1 ? id(s[1]) : -1;
        JSONObject agent = _agents.get(id);
        if (agent == null || agent.getLong("org_id") != orgId)
        {
            return failure("not_found");
        }
        if (s.length == 3 && s[2].equals("sessions"))
        {
            return ok(sessions(id, request.param("ids"), "completed".equals(request.param("state"))));
        }
        JSONObject body = request.json();
        switch (s.length == 3 ? s[2] : "")
        {
            case "update":
                agent.put("name", body.optString("name"));
                return ok(agent);
            case "password":
                _passwords.put(id, body.optString("password"));
                return ok(new JSONObject());
            case "avatar":
                agent.put("avatar_bytes", request.body == null ? 0 : request.body.length);
                return ok(new JSONObject());
            case "roles":
                agent.put("roles", body.optJSONArray("roles"));
                return ok(agent);
            case "tags":
                agent.put("tags", body.optJSONArray("tags"));
                return ok(agent);
            case "delete":
                _agents.remove(id);
                _agentByUsername.values().remove(id);
                return ok(new JSONObject());
            default:
                return failure("not_found");
        }
    }

    private JSONObject taskCall(long self, String[] s, StandInServer.Request request) throws JSONException
    {
        JSONObject task = s.length > 2 ? _tasks.get(id(s[1])) : null;
        if (task == null || task.getLong("agent_id") != self)
        {
            return failure("not_found");
        }
        JSONObject body = request.json();
        String action = s.length == 4 ? s[2] + "/" + s[3] : s[2];
        switch (action)
        {
            case "start":
                if (task.has("operation"))
                {
                    return failure("already_started");
                }
                long start = System.currentTimeMillis();
                JSONObject op = new JSONObject().put("_id", _server.nextId()).put("task_id", task.getLong("_id"))
                    .put("start_time", start).put("duration", body.optLong("duration")).put("completed", false);
                // The operation shares the agent's location: a ticket of the agent's SDK account.
                String sdkUser = _agents.get(self).optString("briroto_username", null);
                if (sdkUser != null)
                {
                    op.put("ticket_id", _server.sdk().seedTicket(sdkUser, body.optLong("duration")));
                }
                task.put("operation", op).put("start_time", start).put("state", "started");
                startSessionsOf(task.getLong("_id"), start);
                return ok(op);
            case "phase":
                task.put("phase", body.optString("phase"));
                // The phase is kept on the operation's ticket too, as its data row {0, "phase"}.
                JSONObject operation = task.optJSONObject("operation");
                if (operation != null && operation.has("ticket_id"))
                {
                    _server.sdk().seedData(operation.getString("ticket_id"), 0, "phase", body.optString("phase"));
                }
                return ok(task);
            case "update":
            case "update_started":
                task.put("metadata", body.optJSONArray("metadata"));
                return ok(task);
            case "destination/arrived":
            case "destination/left":
                _events.add(s[3] + " " + task.getLong("_id"));
                return ok(task);
            default:
                return failure("not_found");
        }
    }

    /** A session is created until the first of its tasks starts; then it is started ("completed": false). */
    private void startSessionsOf(long taskId, long time) throws JSONException
    {
        for (JSONObject session : _sessions.values())
        {
            if (!session.has("completed") && contains(session.getJSONArray("task_ids").join(","), taskId))
            {
                session.put("completed", false).put("start_time", time);
            }
        }
    }

    private JSONObject sessionCall(long self, String[] s, StandInServer.Request request) throws JSONException
    {
        JSONObject session = s.length > 2 ? _sessions.get(id(s[1])) : null;
        if (session == null || session.getLong("agent_id") != self)
        {
            return failure("not_found");
        }
        if (s.length == 3 && s[2].equals("tasks"))
        {
            JSONArray tasks = request.json().optJSONArray("tasks");
            JSONArray ids = new JSONArray();
            for (int i = 0; tasks != null && i < tasks.length(); i++)
            {
                ids.put(tasks.getJSONObject(i).getLong("task"));
            }
            session.put("task_ids", ids);
            return ok(session(session));
        }
        if (s.length == 4 && s[2].equals("base_location"))
        {
            _events.add("base " + s[3] + " " + session.getLong("_id"));
            return ok(new JSONObject());
        }
        return failure("not_found");
    }

    private JSONObject pickupCall(long self, long orgId, String[] s, StandInServer.Request request) throws JSONException
    {
        JSONObject pickup = s.length > 1 ? _pickups.get(s[1]) : null;
        if (pickup == null || pickup.getLong("org_id") != orgId)
        {
            return failure("not_found");
        }
        JSONObject body = request.json();
        switch (s.length == 3 ? s[2] : "")
        {
            case "":
                return ok(pickup);
            case "assign":
                long agent = body.optLong("agent_id", -1);
                long current = pickup.optLong("agent_id", -1);
                if (agent != -1 && current != -1 && current != agent)
                {
                    return failure("already_assigned");
                }
                pickup.put("agent_id", agent);
                return ok(pickup);
            case "phase":
                pickup.put("phase", body.optString("phase"));
                return ok(pickup);
            case "complete":
                pickup.put("completed_time", System.currentTimeMillis());
                return ok(pickup);
            default:
                return failure("not_found");
        }
    }

    private JSONArray tasks(long agentId, String ids) throws JSONException
    {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject task : _tasks.values())
        {
            boolean wanted = ids == null ? !task.has("completed_time") : contains(ids, task.getLong("_id"));
            if (task.getLong("agent_id") == agentId && wanted)
            {
                list.add(task);
            }
        }
        list.sort((a, b) -> Long.compare(a.optLong("order"), b.optLong("order")));
        return new JSONArray(list);
    }

    private JSONArray sessions(long agentId, String ids, boolean completed) throws JSONException
    {
        JSONArray list = new JSONArray();
        for (JSONObject session : _sessions.values())
        {
            if (session.getLong("agent_id") == agentId && session.optBoolean("completed") == completed
                && (ids == null || contains(ids, session.getLong("_id"))))
            {
                list.put(session(session));
            }
        }
        return list;
    }

    /** A session as the client reads it: its tasks in full, each with its rank. */
    private JSONObject session(JSONObject stored) throws JSONException
    {
        JSONObject session = new JSONObject(stored.toString());
        session.remove("task_ids");
        JSONArray tasks = new JSONArray();
        JSONArray ids = stored.getJSONArray("task_ids");
        for (int i = 0; i < ids.length(); i++)
        {
            JSONObject task = _tasks.get(ids.getLong(i));
            if (task != null)
            {
                tasks.put(new JSONObject().put("task", task).put("rank", i));
            }
        }
        return session.put("tasks", tasks);
    }

    private JSONArray pickups(long orgId, String state) throws JSONException
    {
        JSONArray list = new JSONArray();
        for (JSONObject pickup : _pickups.values())
        {
            boolean completed = pickup.has("completed_time");
            if (pickup.getLong("org_id") == orgId && ("completed".equals(state) == completed))
            {
                list.put(pickup);
            }
        }
        return list;
    }

    private static boolean contains(String ids, long id)
    {
        for (String one : ids.split(","))
        {
            if (one.equals(String.valueOf(id)))
            {
                return true;
            }
        }
        return false;
    }

    private static long id(String text)
    {
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    static JSONObject ok(Object body) throws JSONException
    {
        return new JSONObject().put("result", "ok").put("body", body);
    }

    static JSONObject failure(String error) throws JSONException
    {
        return new JSONObject().put("result", "failure").put("error", error);
    }
}
