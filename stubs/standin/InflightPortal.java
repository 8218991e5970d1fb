// Stand-in for the in-flight wifi portal, an outside server that can't be had here: a plain HTTP
// server on 127.0.0.1 whose flight-status path answers with the flight that the test seeds, in the
// portal's form that the SDK's flight status job reads (single-quoted keys and string values):
// flightInfo {latitude, longitude, hSpeed, altitude, flightNumberInfo, tailNumber,
// destinationAirportCode, airlineCode} and serviceInfo {service}. Each poll moves the plane on by
// the seeded step. Without a flight it answers an empty reply, as on the ground.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class InflightPortal
{
    public static final String STATUS_PATH = "/flight/status";

    private final HttpServer _server;
    /** Flight number, tail number, destination airport code, airline code; null before seeding. */
    private String[] _flight;
    private double _latitude;
    private double _longitude;
    private double _altitude;
    private double _speed;
    private double _latitudeStep;
    private double _longitudeStep;
    private int _polls;

    public InflightPortal() throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext(STATUS_PATH, this::handle);
        _server.start();
    }

    /** The flight-status url, for the provider's "inflight_endpoint". */
    public String getStatusUrl()
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + STATUS_PATH;
    }

    /** The flight that the plane's wifi serves. */
    public synchronized void seedFlight(String flightNumber, String tailNumber, String destinationCode, String airlineCode)
    {
        _flight = new String[] { flightNumber, tailNumber, destinationCode, airlineCode };
    }

    /** Where the plane is (degrees, metres, metres a second), and how far it moves from poll to poll. */
    public synchronized void seedCourse(double latitude, double longitude, double altitude, double speed,
        double latitudeStep, double longitudeStep)
    {
        _latitude = latitude;
        _longitude = longitude;
        _altitude = altitude;
        _speed = speed;
        _latitudeStep = latitudeStep;
        _longitudeStep = longitudeStep;
    }

    /** How many times the flight status was asked for. */
    public synchronized int getPolls()
    {
        return _polls;
    }

    public void stop()
    {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = status().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private synchronized String status()
    {
        _polls++;
        if (_flight == null)
        {
            return "";
        }
        String status = "{'serviceInfo':{'service':'Active'},'flightInfo':{"
            + "'latitude':'" + _latitude + "','longitude':'" + _longitude
            + "','hSpeed':'" + _speed + "','altitude':'" + _altitude
            + "','flightNumberInfo':'" + _flight[0] + "','tailNumber':'" + _flight[1]
            + "','destinationAirportCode':'" + _flight[2] + "','airlineCode':'" + _flight[3] + "'}}";
        _latitude += _latitudeStep;
        _longitude += _longitudeStep;
        return status;
    }
}
