// Stand-in for the SDK's routing service (v2/maps/route) and the drawing of invite snapshots (part
// of SdkApi): a route is the straight line from start to end, its travel time that line at a fixed
// speed of the travel mode.
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONException;
import org.json.JSONObject;

final class SdkRoute
{
    private static final double EARTH_RADIUS = 6371000;

    private SdkRoute()
    {
    }

    /** GET v2/maps/route?start=lat,lng&end=lat,lng[&provider]&travel_mode=drive|cycle|walk|transit. */
    static JSONObject route(StandInServer.Request request) throws JSONException
    {
        // This stub ignores the provider parameter. The route it returns is one straight segment
        // from start to end, and its time is that distance divided by a fixed speed for the travel
        // mode. A routing service instead follows the road network.
        double[] start = latLng(request.param("start"));
        double[] end = latLng(request.param("end"));
        if (start == null || end == null)
        {
            return SdkApi.failure("invalid_argument", "start and end are lat,lng");
        }
        double distance = distance(start, end);
        long travelTime = Math.round(distance / speed(request.param("travel_mode")) * 1000);
        // The line as the client decodes it: "lat,lng" micro-degree deltas, separated by blanks.
        int lat0 = (int) (start[0] * 1e6);
        int lng0 = (int) (start[1] * 1e6);
        String points = lat0 + "," + lng0 + " " + ((int) (end[0] * 1e6) - lat0) + "," + ((int) (end[1] * 1e6) - lng0);
        JSONObject summary = new JSONObject().put("distance", Math.round(distance)).put("travel_time", travelTime);
        return new JSONObject().put("result", "ok").put("response",
            new JSONObject().put("summary", summary).put("line", new JSONObject().put("points", points)));
    }

    /** Metres per second of a travel mode: 50 km/h driving, 30 transit, 15 cycling, 5 walking. */
    static double speed(String travelMode)
    {
        switch (String.valueOf(travelMode))
        {
            case "walk":
                return 5 / 3.6;
            case "cycle":
                return 15 / 3.6;
            case "transit":
                return 30 / 3.6;
            default:
                return 50 / 3.6;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b)
    {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    private static double[] latLng(String text)
    {
        String[] parts = text == null ? new String[0] : text.split(",");
        try
        {
            return parts.length == 2 ? new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) } : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** A PNG of the points ({lat, lng}) as a line fitted into the image, the last one marked. */
    static byte[] drawTrail(List<double[]> points, int width, int height) throws IOException
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        if (!points.isEmpty())
        {
            double minLat = Double.MAX_VALUE;
            double maxLat = -Double.MAX_VALUE;
            double minLng = Double.MAX_VALUE;
            double maxLng = -Double.MAX_VALUE;
            for (double[] p : points)
            {
                minLat = Math.min(minLat, p[0]);
                maxLat = Math.max(maxLat, p[0]);
                minLng = Math.min(minLng, p[1]);
                maxLng = Math.max(maxLng, p[1]);
            }
            double scale = Math.min((width - 20) / Math.max(maxLng - minLng, 1e-6), (height - 20) / Math.max(maxLat - minLat, 1e-6));
            int[] xs = new int[points.size()];
            int[] ys = new int[points.size()];
            for (int i = 0; i < xs.length; i++)
            {
                xs[i] = 10 + (int) ((points.get(i)[1] - minLng) * scale);
                ys[i] = height - 10 - (int) ((points.get(i)[0] - minLat) * scale);
            }
            g.setColor(Color.BLUE);
            g.setStroke(new BasicStroke(3));
            g.drawPolyline(xs, ys, xs.length);
            g.fillOval(xs[xs.length - 1] - 5, ys[ys.length - 1] - 5, 10, 10);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
