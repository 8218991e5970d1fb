// Stand-in for the SDK's server and the fleet layer's server, which can't be had here: a small HTTP(S)
// server on 127.0.0.1 that keeps its state in memory and answers the paths that the client code asks
// for, in the envelopes that the code parses. Nothing is canned: every answer comes from what callers
// sent before (accounts, tokens, tickets, organizations, agents, tasks …) or from the seeding calls.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer
{
    /** One request as the handlers see it: method, path below the API root, query, body, token. */
    public static final class Request
    {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;
        public final String token;

        Request(String method, String path, Map<String, String> query, byte[] body, String token)
        {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.token = token;
        }

        public String text()
        {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json()
        {
            try
            {
                String text = text().trim();
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            catch (JSONException e)
            {
                return new JSONObject();
            }
        }

        public JSONArray jsonArray() throws JSONException
        {
            return new JSONArray(text());
        }

        public String param(String name)
        {
            return query.get(name);
        }

        /** The path's segments, so "task/12/start" gives ["task", "12", "start"]. */
        public String[] segments()
        {
            return path.split("/");
        }
    }

    /** A reply: status, content type and bytes. */
    public static final class Reply
    {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json)
        {
            return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Keystore of the TLS key that the build makes; its password; both set by the build. */
    public static final String KEYSTORE_PROPERTY = "standin.keystore";
    public static final String KEYSTORE_PASSWORD_PROPERTY = "standin.keystore.password";

    private final HttpServer _sdkServer;
    private final HttpServer _fleetServer;
    private final FleetApi _fleet;
    private final SdkApi _sdk;
    private long _nextId = 1000;

    /**
     * Starts the server on 127.0.0.1: one port for the SDK's API, one for the fleet layer's, as the two
     * are separate hosts (the organization names its SDK host), each on any free port.
     *
     * @param tls whether to serve HTTPS with the build's key
     */
    public StandInServer(boolean tls) throws IOException
    {
        SSLContext ssl = tls ? sslContext() : null;
        _fleet = new FleetApi(this);
        _sdk = new SdkApi(this, tls);
        _sdkServer = listen(ssl, this::handleSdk);
        _fleetServer = listen(ssl, this::handleFleet);
    }

    private static HttpServer listen(SSLContext ssl, HttpHandler handler) throws IOException
    {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer server;
        if (ssl != null)
        {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        else
        {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** "127.0.0.1:port" of the SDK's API, the form that the SDK takes as its base url. */
    public String getSdkHost()
    {
        return "127.0.0.1:" + _sdkServer.getAddress().getPort();
    }

    /** "127.0.0.1:port" of the fleet layer's API, for GEnRouteManager.setBaseUrl. */
    public String getFleetHost()
    {
        return "127.0.0.1:" + _fleetServer.getAddress().getPort();
    }

    public FleetApi fleet()
    {
        return _fleet;
    }

    public SdkApi sdk()
    {
        return _sdk;
    }

    public void stop()
    {
        _sdkServer.stop(0);
        _fleetServer.stop(0);
    }

    synchronized long nextId()
    {
        return ++_nextId;
    }

    static String newSecret()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static SSLContext sslContext() throws IOException
    {
        String path = System.getProperty(KEYSTORE_PROPERTY);
        char[] password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY, "").toCharArray();
        if (path == null)
        {
            throw new IOException("no keystore: set " + KEYSTORE_PROPERTY);
        }
        try (InputStream in = new FileInputStream(path))
        {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        }
        catch (Exception e)
        {
            throw new IOException("can't load the keystore " + path, e);
        }
    }

    private void handleSdk(HttpExchange exchange) throws IOException
    {
        reply(exchange, _sdk::handle);
    }

    private void handleFleet(HttpExchange exchange) throws IOException
    {
        reply(exchange, request -> request.path.startsWith(FleetApi.ROOT)
            ? _fleet.handle(new Request(request.method, request.path.substring(FleetApi.ROOT.length()), request.query, request.body, request.token))
            : new Reply(404, "text/plain", ("no such path: " + request.path).getBytes(StandardCharsets.UTF_8)));
    }

    interface Api
    {
        Reply handle(Request request) throws Exception;
    }

    private static void reply(HttpExchange exchange, Api api) throws IOException
    {
        Reply reply;
        try
        {
            reply = api.handle(parse(exchange));
        }
        catch (Exception e)
        {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply.body);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getRawPath();
        while (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token != null && token.regionMatches(true, 0, "Bearer ", 0, 7))
        {
            token = token.substring(7).trim();
        }
        return new Request(exchange.getRequestMethod(), decode(path), query(exchange.getRequestURI().getRawQuery()),
            readAll(exchange.getRequestBody()), token);
    }

    static Map<String, String> query(String raw)
    {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty())
        {
            return query;
        }
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String text)
    {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
