/*
 * Fetches a flight-status document, rewrites its loosely quoted text into JSON, parses it, and
 * extracts a location, a set of flight identifiers and a service-active flag. onPreProcess sets
 * the URL, onProcessResponse parses after a successful response, and onComplete reports either
 * onFailed or the extracted results to the listener. The job never retries; any further fetch is
 * left to the listener's owner.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Job responsible for tracking live flight information
 */
class FlightStatusJob extends HttpJob {
    /**
     * Called from onComplete: on success, locationChanged comes first and only when a position was
     * parsed, followed by onFlightData every time; on failure only onFailed is called.
     */
    public interface FlightStatusListener extends GCommon {
        void locationChanged(GLocation location);
        void onFailed();
        void onFlightData(String jsonResponse, GPrimitive parsedData, boolean serviceActive);
    }

    public FlightStatusJob(FlightStatusListener listener, String url) {
        this.listener = listener;
        this.url = url;
        this.serviceActive = false;
    }

    @Override
    public void onPreProcess() {
        this._httpConnection.setUrl(url);
    }

    @Override
    public void onProcessResponse() {
        // An empty body marks the job failed, so onComplete calls onFailed. A non-empty body that
        // does not parse leaves location null, flightInfo null and serviceActive false, and the
        // job still counts as succeeded.
        if (!isSucceeded()) return;

        responseData = _httpConnection.getResponseDataString();
        if (Helpers.isEmpty(responseData)) {
            _success = false;
        } else {
            String sanitizedData = sanitizeJson(responseData);
            Debug.log(2, "[GogoFlightStatusJob.onProcessResponse] Respose data");
            Debug.dumpPackets(sanitizedData);
            if (!Helpers.isEmpty(sanitizedData)) {
                GPrimitive parsedData = JsonSerializer.toPrimitive(sanitizedData);
                if (parsedData != null) {
                    location = parseLocation(parsedData);
                    flightInfo = parseFlightInfo(parsedData);
                    serviceActive = parseServiceActive(parsedData);
                }
            }
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        if (!isSucceeded()) {
            listener.onFailed();
        } else {
            if (location != null) {
                listener.locationChanged(location);
            }
            listener.onFlightData(responseData, flightInfo, serviceActive);
        }
    }

    @Override
    public void onAbort() {
        super.onAbort();
    }

    /**
     * Turns single-quoted pseudo-JSON into parseable JSON in three passes: strip the quotes around
     * alphabetic keys, blank out characters inside quoted values that would confuse the later
     * passes, then quote the bare keys and turn the remaining single quotes into double quotes.
     */
    private String sanitizeJson(String json) {
        if (Helpers.isEmpty(json)) return null;

        // Remove single quotes around keys and substitute colons inside values with spaces -- it just looks like valid JSON to the JSON serializer
        json = Helpers.replaceAll(json, "'([A-Za-z]+)':", "$1:");
        char[] data = Helpers.toCharArray(json);
        boolean vals = false;
        int l = data.length;
        // Scanning from the end, a single quote opens a value region that runs leftwards. Inside
        // it, colons, double quotes and backslashes become spaces, and a backslash also blanks the
        // character after it. A quote preceded by a colon is the value's opening quote and closes
        // the region. For example 'k':'a:b' becomes k:'a:b', then k:'a b', and finally "k":"a b".
        for (int i=l-1; i >= 0; --i) {
            char d = data[i];
            if (vals) {
                switch (d) {
                    case '\\':
                        data[i] = ' ';
                        if (i+1 < l) {
                            data[i+1] = ' ';
                        }
                        break;
                    case ':':
                        data[i] = ' ';
                        break;
                    case '"':
                        data[i] = ' ';
                        break;
                    case '\'':
                        if (i > 0 && ':' == data[i-1]) {
                            vals = false;
                            break;
                        } else {
                            data[i] = ' ';
                            break;
                        }
                }
            } else if ('\'' == d) {
                vals = true;
            }
        }

        json = Helpers.fromCharArray(data);
        return Helpers.replaceAll(json, "([A-Za-z]+):", "\"$1\":").replace("https//", "https://").replace("'", "\"");
    }

    /**
     * Latitude and longitude are both required and are read as strings; a missing key or a NaN
     * result yields no location. Speed and altitude are optional and stay NaN when absent, the
     * other location fields are passed as NaN, and the timestamp is the current time.
     */
    private GLocation parseLocation(GPrimitive parsedData) {
        GPrimitive flightInfo = parsedData.get(Helpers.staticString("flightInfo"));
        if (flightInfo == null) return null;

        String keyLat = Helpers.staticString("latitude");
        String keyLon = Helpers.staticString("longitude");
        if (!flightInfo.hasKey(keyLat) || !flightInfo.hasKey(keyLon)) return null;

        double lat = Helpers.toDouble(flightInfo.getString(keyLat));
        double lon = Helpers.toDouble(flightInfo.getString(keyLon));
        if (Double.isNaN(lat) || Double.isNaN(lon)) return null;

        float speed = Float.NaN;
        float altitude = Float.NaN;
        String keySpeed = Helpers.staticString("hSpeed");
        String keyAltitude = Helpers.staticString("altitude");

        if (flightInfo.hasKey(keySpeed)) {
            speed = (float)Helpers.toDouble(flightInfo.getString(keySpeed));
        }

        if (flightInfo.hasKey(keyAltitude)) {
            altitude = (float)Helpers.toDouble(flightInfo.getString(keyAltitude));
        }

        return CoreFactory.createLocation(Concurrent.getTime(), lat, lon, speed, Float.NaN, altitude, Float.NaN, Float.NaN);
    }

    /**
     * Copies identifiers from the camelCase keys of flightInfo into a new primitive under
     * snake_case keys. Flight number, tail number and destination code are all required, so any
     * one of them empty gives null; the airline code is added only when it is non-empty.
     */
    private GPrimitive parseFlightInfo(GPrimitive parsedData) {
        GPrimitive flightInfo = parsedData.get(Helpers.staticString("flightInfo"));
        if (flightInfo == null) return null;

        String airlineFlightNumberKey = Helpers.staticString("airline_flight_no");
        String tailNumberKey = Helpers.staticString("tail_number");
        String destinationAirportCodeKey = Helpers.staticString("destination_airport_code");
        String airlineCodeKey = Helpers.staticString("airline_code");

        String airlineFlightNumber = flightInfo.getString(Helpers.staticString("flightNumberInfo"));
        String tailNumber = flightInfo.getString(Helpers.staticString("tailNumber"));
        String destinationAirportCode = flightInfo.getString(Helpers.staticString("destinationAirportCode"));
        if (Helpers.isEmpty(airlineFlightNumber) || Helpers.isEmpty(tailNumber) || Helpers.isEmpty(destinationAirportCode)) {
            return null;
        }
        String airlineCode = flightInfo.getString(Helpers.staticString("airlineCode"));

        GPrimitive info = CoreFactory.createPrimitive(2);
        info.put(airlineFlightNumberKey, airlineFlightNumber);
        info.put(tailNumberKey, tailNumber);
        info.put(destinationAirportCodeKey, destinationAirportCode);
        if (!Helpers.isEmpty(airlineCode)) {
            info.put(airlineCodeKey, airlineCode);
        }

        return info;
    }

    /**
     * True only when serviceInfo.service equals "Active"; a missing serviceInfo gives false.
     */
    private boolean parseServiceActive(GPrimitive parsedData) {
        GPrimitive serviceInfo = parsedData.get(Helpers.staticString("serviceInfo"));
        if (serviceInfo == null) return false;

        return Helpers.safeEquals(serviceInfo.getString(Helpers.staticString("service")), Helpers.staticString("Active"));
    }

    @Override
    public boolean checkResponse(int code, int contentType) {
        // Only HTTP 200 with a non-zero content type is accepted.
        return 200 == code && 0 != contentType;
    }

    @Override
    public int getRetryInterval(int failureCount) {
        // Never retry
        return -1;
    }

    private FlightStatusListener listener;
    private String url;
    private String responseData;
    private GPrimitive flightInfo;
    private boolean serviceActive;
    private GLocation location;
}
