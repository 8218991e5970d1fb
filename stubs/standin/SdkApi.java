// Stand-in for the location-sharing SDK's server (part of StandInServer): API keys, accounts and
// access tokens, the server config, users and their avatars, device registrations and echoes under
// /api/v1/; tickets, invites and requests (SdkTickets); the routing service and invite snapshots
// (SdkRoute); and the log uploads that the config's logging url points at. Everything comes from
// what the client sent before or from the public seed* calls.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkApi
{
    static final String ROOT = "api/v1/";
    static final String ROUTE = "v2/maps/route";
    static final String LOGS = "logs/upload";
    static final String AVATARS = "avatars/";
    /** Seconds that an access token stays valid, unless a caller sets another lifetime. */
    static final long TOKEN_LIFETIME = 3600;

    /** An account: its credentials, the API key it was made with, and the user it is. */
    static final class Account
    {
        String id;
        String password;
        String apiKey;
        String nickname;
        String avatarUrl;
        byte[] avatar;
        final Map<String, String> devices = new LinkedHashMap<String, String>();
    }

    /** An access token: whose it is, the device it was issued to, when it stops being valid. */
    static final class Token
    {
        String accountId;
        String device;
        long expires;
    }

    private final StandInServer _server;
    private final String _scheme;
    private final SdkTickets _tickets;
    public final SdkAccounts linkedAccounts = new SdkAccounts(this);
    public final SdkFavorites favorites = new SdkFavorites(this);
    public final SdkHandoff handoff = new SdkHandoff(this);
    public final SdkPois pois = new SdkPois(this);
    public final SdkGroups groups = new SdkGroups(this);
    public final SdkCards cards = new SdkCards(this);
    public final SdkTriggers triggers = new SdkTriggers(this);
    public final SdkConsent consent = new SdkConsent(this);
    public final SdkPairing pairing = new SdkPairing(this);
    private final List<String> _apiKeys = new ArrayList<String>();
    private final Map<String, Account> _accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Token> _tokens = new LinkedHashMap<String, Token>();
    private final JSONObject _config = new JSONObject();
    private int _configVersion = 1;
    private long _tokenLifetime = TOKEN_LIFETIME;
    private final List<String> _echoes = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> _logUploads = Collections.synchronizedList(new ArrayList<JSONObject>());

    SdkApi(StandInServer server, boolean tls)
    {
        _server = server;
        _scheme = tls ? "https://" : "http://";
        _tickets = new SdkTickets(this);
        try
        {
            _config.put("max_ticket_duration", 28800000L).put("post_rate_period", 60000L).put("max_name_length", 32L);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Seeding: what the app's developer and other users would have set up.
    // ---------------------------------------------------------------------------------------------

    /** Makes an API key known; account/create and account/login refuse any other. */
    public synchronized void seedApiKey(String apiKey)
    {
        if (!_apiKeys.contains(apiKey))
        {
            _apiKeys.add(apiKey);
        }
    }

    /** Creates an account as account/create would (e.g. for a fleet agent); returns {id, password}. */
    public synchronized String[] seedAccount(String apiKey)
    {
        Account account = newAccount(apiKey);
        return new String[] { account.id, account.password };
    }

    /** Sets an account's nickname, as its own client would. */
    public synchronized void seedNickname(String accountId, String nickname)
    {
        _accounts.get(accountId).nickname = nickname;
    }

    /**
     * Changes the server config (keys as the config reply has them: max_ticket_duration,
     * post_rate_period, max_name_length, post_rate_plugged_high, accuracy_plugged_high,
     * post_rate_stationary_low, accuracy_stationary_low, invite_poll_push_enabled, invite_urls,
     * logging{url, file, debug, upload_frequency}); the config gets a new label.
     */
    public synchronized void seedConfig(JSONObject values) throws JSONException
    {
        merge(_config, values);
        _configVersion++;
    }

    /** Seconds that the tokens issued from now on stay valid. */
    public synchronized void setTokenLifetime(long seconds)
    {
        _tokenLifetime = seconds;
    }

    /** Makes an access token expire, as time would. */
    public synchronized void expireToken(String token)
    {
        Token t = _tokens.get(token);
        if (t != null)
        {
            t.expires = 0;
        }
    }

    /** A ticket of the account as if its client had created it; returns the ticket id. */
    public synchronized String seedTicket(String accountId, long duration) throws JSONException
    {
        return _tickets.create(accountId, null, duration, null).id;
    }

    /** An invite of a ticket (type "link", "sms", "app" …) as create_invite makes it; returns its code. */
    public synchronized String seedInvite(String ticketId, String type) throws JSONException
    {
        return _tickets.seedInvite(ticketId, type);
    }

    /** Adds a point to a ticket's trail, as the sharer's location upload would. */
    public synchronized void seedLocation(String ticketId, long time, double lat, double lng)
    {
        _tickets.seedLocation(ticketId, time, lat, lng);
    }

    /** Appends a data row {t, pid, n, v} to a ticket, as append_data would; a null value clears it. */
    public synchronized void seedData(String ticketId, long partnerId, String name, Object value) throws JSONException
    {
        _tickets.seedData(ticketId, partnerId, name, value);
    }

    /** The user of an account as the server has it: id, name, avatar, devices {provider: auth_id}. */
    public synchronized JSONObject getUser(String accountId) throws JSONException
    {
        Account account = _accounts.get(accountId);
        return account == null ? null : user(account).put("devices", new JSONObject(account.devices));
    }

    /** A ticket as the server has it: id, owner, times, properties, trail, diagnostics, invites. */
    public synchronized JSONObject getTicket(String id) throws JSONException
    {
        return _tickets.describeTicket(id);
    }

    /** An invite or request as the server has it, by its code. */
    public synchronized JSONObject getInvite(String code) throws JSONException
    {
        return _tickets.describeInvite(code);
    }

    /** The data that users/self/echo brought, in order. */
    public List<String> getEchoes()
    {
        synchronized (_echoes)
        {
            return new ArrayList<String>(_echoes);
        }
    }

    /** The log uploads: type, name, text. */
    public List<JSONObject> getLogUploads()
    {
        synchronized (_logUploads)
        {
            return new ArrayList<JSONObject>(_logUploads);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------------

    synchronized StandInServer.Reply handle(StandInServer.Request request) throws Exception
    {
        if (request.path.startsWith(ROOT))
        {
            StandInServer.Request call = new StandInServer.Request(request.method, request.path.substring(ROOT.length()),
                request.query, request.body, request.token);
            String[] s = call.segments();
            if (s.length == 3 && s[0].equals("invites") && s[2].equals("snapshot"))
            {
                return token(call.token) == null ? new StandInServer.Reply(401, "text/plain", new byte[0])
                    : _tickets.snapshot(s[1], call);
            }
            return StandInServer.Reply.json(api(call));
        }
        if (request.path.equals(ROUTE))
        {
            return StandInServer.Reply.json(token(request.token) == null ? failure("invalid_token", null) : SdkRoute.route(request));
        }
        if (request.path.equals(LOGS))
        {
            _logUploads.add(new JSONObject().put("type", request.param("type")).put("name", request.param("name"))
                .put("text", request.text()));
            return new StandInServer.Reply(200, "text/plain", new byte[0]);
        }
        if (request.path.startsWith(AVATARS))
        {
            for (Account account : _accounts.values())
            {
                if (account.avatarUrl != null && account.avatarUrl.endsWith("/" + request.path))
                {
                    return new StandInServer.Reply(200, "image/jpeg", account.avatar);
                }
            }
        }
        return new StandInServer.Reply(404, "text/plain", ("no such path: " + request.path).getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject api(StandInServer.Request request) throws JSONException
    {
        if (request.path.equals("account/create"))
        {
            if (!_apiKeys.contains(request.param("api_key")))
            {
                return failure("access_denied", "unknown api_key");
            }
            if ("pairing".equals(request.param("type"))) return pairing.create(request);
            Account account = newAccount(request.param("api_key"));
            return ok(body().put("id", account.id).put("password", account.password));
        }
        if (request.path.equals("account/login"))
        {
            return login(request);
        }
        Token token = token(request.token);
        if (request.path.startsWith(SdkAccounts.PATH))
        {
            return linkedAccounts.call(token == null ? null : _accounts.get(token.accountId), request);
        }
        if (request.path.startsWith(SdkPairing.PATH)) return pairing.call(token, _apiKeys, request);
        if (token == null)
        {
            return failure("invalid_token", "unknown or expired access token");
        }
        Account self = _accounts.get(token.accountId);
        String[] s = request.segments();
        switch (s[0])
        {
            case "config":
                return ok(config());
            case "users":
                return s.length > 2 && s[2].equals("pois") ? pois.call(self, s, request) : userCall(self, token, s, request);
            case "tickets":
                return _tickets.ticketCall(self, token, s, request);
            case "groups":
                return groups.call(self, s, request);
            case "cards":
                return cards.call(self, s, request);
            case "triggers":
                return triggers.triggerCall(self, s, request);
            case "invites":
                return SdkCards.isCardInvite(s) ? cards.inviteCall(s) : _tickets.inviteCall(self, s, request);
            default:
                return failure("not_found", request.path);
        }
    }

    private JSONObject login(StandInServer.Request request) throws JSONException
    {
        Account account = _accounts.get(request.param("id"));
        if (!_apiKeys.contains(request.param("api_key")))
        {
            return failure("access_denied", "unknown api_key");
        }
        if (account == null || !account.password.equals(request.param("password")))
        {
            return failure("access_denied", "wrong id or password");
        }
        String secret = StandInServer.newSecret();
        Token token = new Token();
        token.accountId = account.id;
        token.device = request.param("device");
        token.expires = now() + _tokenLifetime * 1000;
        _tokens.put(secret, token);
        JSONObject body = body().put("access_token", secret).put("expires_in", _tokenLifetime)
            .put("config", configLabel());
        JSONObject logging = _config.optJSONObject("logging");
        if (logging != null && (logging.has("file") || logging.has("debug")))
        {
            body.put("logging", new JSONObject().put("file", logging.opt("file")).put("debug", logging.opt("debug")));
        }
        return ok(body);
    }

    private JSONObject userCall(Account self, Token token, String[] s, StandInServer.Request request) throws JSONException
    {
        if (s.length == 3 && s[1].equals("self"))
        {
            switch (s[2])
            {
                case "register_device":
                    self.devices.put(request.param("provider"), request.param("auth_id"));
                    return ok(body());
                case "unregister_device":
                    self.devices.remove(request.param("provider"));
                    return ok(body());
                case "favorites":
                    return favorites.call(self);
                case "triggers":
                    return triggers.userCall(self, request);
                case "consent":
                    return consent.call(self, request);
                case "echo":
                    _echoes.add(request.param("data"));
                    return ok(body());
                case "avatar":
                    self.avatar = request.body;
                    self.avatarUrl = _scheme + _server.getSdkHost() + "/" + AVATARS + self.id + "/" + _server.nextId() + ".jpg";
                    return ok(body().put("url", self.avatarUrl));
                case "update":
                    if (request.param("name") != null)
                    {
                        self.nickname = request.param("name");
                    }
                    return ok(merge(body(), user(self)));
                default:
                    return _tickets.userCall(self, token, s[2], request);
            }
        }
        Account user = s.length == 2 ? _accounts.get(s[1].equals("self") ? self.id : s[1]) : null;
        return user == null ? failure("not_found", request.path) : ok(merge(body(), user(user)));
    }

    // ---------------------------------------------------------------------------------------------
    // Shared with SdkTickets
    // ---------------------------------------------------------------------------------------------

    Account account(String id)
    {
        return _accounts.get(id);
    }

    /** "scheme://127.0.0.1:port", the host of invite links and avatars. */
    String origin()
    {
        return _scheme + _server.getSdkHost();
    }

    long nextId()
    {
        return _server.nextId();
    }

    /** A user as the client reads it: id, name, avatar. */
    JSONObject user(Account account) throws JSONException
    {
        return new JSONObject().put("id", account.id).put("name", account.nickname).put("avatar", account.avatarUrl);
    }

    private Account newAccount(String apiKey)
    {
        Account account = new Account();
        account.id = "u" + _server.nextId();
        account.password = StandInServer.newSecret();
        account.apiKey = apiKey;
        _accounts.put(account.id, account);
        return account;
    }

    private Token token(String secret)
    {
        Token token = secret == null ? null : _tokens.get(secret);
        return token != null && token.expires > now() ? token : null;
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

    private String configLabel()
    {
        return "c" + _configVersion;
    }

    private JSONObject config() throws JSONException
    {
        JSONObject body = merge(body().put("config", configLabel()), _config);
        if (!body.has("invite_urls"))
        {
            body.put("invite_urls", new JSONArray().put(_server.getSdkHost() + "/"));
        }
        JSONObject logging = body.optJSONObject("logging");
        logging = logging == null ? new JSONObject() : new JSONObject(logging.toString());
        if (!logging.has("url"))
        {
            logging.put("url", origin() + "/" + LOGS);
        }
        return body.put("logging", logging);
    }

    static long now()
    {
        return System.currentTimeMillis();
    }

    /** A reply body with the server's clock ("time", which the client syncs to) as its first key. */
    static JSONObject body() throws JSONException
    {
        return new JSONObject().put("time", now());
    }

    static JSONObject ok(JSONObject body) throws JSONException
    {
        return new JSONObject().put("result", "ok").put("body", body);
    }

    static JSONObject failure(String error, String detail) throws JSONException
    {
        return new JSONObject().put("result", "failure").put("body", body().put("error", error).put("error_detail", detail));
    }
}
