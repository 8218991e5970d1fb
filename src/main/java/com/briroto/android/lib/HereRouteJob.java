/*
 * Fetches a driving or walking route between the request's origin and destination from an HTTP
 * routing service and writes the result back into the request. The constructor reads credentials
 * and an enterprise flag from config, onPreProcess builds the query url, onProcessResponse parses
 * the JSON into _duration and _route, and onComplete hands those to the request. The enterprise
 * flag switches the url, the mode prefix and the capitalisation of every JSON key, so both
 * branches must change together.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class HereRouteJob extends HttpJob
{
	public HereRouteJob(
		GPrimitive config,
		GDirectionsPrivate request)
	{
		// Set request.
		_request = request;

		// Clear duration.
		_duration = 0;

		// Grab config for simpler access.
		GPrimitive data = config.get(Helpers.staticString("data"));
		// The config must hold a "data" object, or this line dereferences null.
		_enterprise = data.getBool(Helpers.staticString("enterprise"));
		_appId = data.getString(Helpers.staticString("app_id"));
		_appCode = data.getString(Helpers.staticString("app_code"));
	}

	////////////////////////////////////////////////////////////////////////////
	// Protected
	////////////////////////////////////////////////////////////////////////////

	public void onPreProcess()
	{
		// Format our request.
		StringBuilder sb = new StringBuilder(256);
		sb.append(_enterprise ? "https://route.nlp.nokia.com/routing/6.2/calculateroute.json" : "https://route.api.here.com/routing/7.2/calculateroute.json");
		sb.append("?app_id=");
		sb.append(_appId);
		sb.append("&app_code=");
		sb.append(_appCode);
		sb.append("&routeattributes=sh");

		// Append origin to query.
		GLatLng origin = _request.getOrigin();
		double lat_origin = origin.getLatitude();
		double lng_origin = origin.getLongitude();
		// Each waypoint is "geo!lat,lng", for example "&waypoint0=geo!52.5,13.4".
		sb.append("&waypoint0=geo!");
		sb.append(lat_origin);
		sb.append(',');
		sb.append(lng_origin);

		// Append destination to query.
		GLatLng destination = _request.getDestination();
		double lat_destination = destination.getLatitude();
		double lng_destination = destination.getLongitude();
		sb.append("&waypoint1=geo!");
		sb.append(lat_destination);
		sb.append(',');
		sb.append(lng_destination);

		// Append mode. Only travel mode 3 routes as pedestrian.
		sb.append(_enterprise ? "&mode=fastestNow;" : "&mode=fastest;");
		int tm = _request.getTravelMode();
		switch (tm)
		{
			case 1:
			case 2:
			{
				sb.append("car");
				break;
			}

			case 3:
			{
				sb.append("pedestrian");
				break;
			}

			// Case 5 and any unknown mode route as car, like modes 1 and 2.
			case 5:
			default:
			{
				sb.append("car");
				break;
			}
		}

		// Add url to connection.
		String url = sb.toString();
		_httpConnection.setUrl(url);
	}

	/**
	 * An empty body or invalid JSON leaves _duration at 0 and _route null.
	 */
	public void onProcessResponse()
	{
		// Return if didn't succeed.
		if (!isSucceeded())
		{
			return;
		}

		// Return if we don't have any data to analyze.
		String receivedData = _httpConnection.getResponseDataString();
		if (Helpers.isEmpty(receivedData))
		{
			return;
		}

		// Parse JSON.
		GPrimitive json = JsonSerializer.toPrimitive(receivedData);
		if (null != json)
		{
			// Parse JSON response.
			parseResponse(json);
		}
	}

	/**
	 * The request always gets the current fields, so a failed parse reports duration 0 and a null
	 * route.
	 */
	public void onComplete()
	{
		// Call parent.
		super.onComplete();

		// Update the request.
		_request.set(_request.getRequestTime(), _duration, _route);
	}

	/**
	 * A failed job is reported only through failed(), never through set().
	 */
	public void onAbort()
	{
		// Call parent.
		super.onAbort();

		// Mark request as failed.
		_request.failed();
	}

	////////////////////////////////////////////////////////////////////////////
	// Private
	////////////////////////////////////////////////////////////////////////////

	private void parseResponse(GPrimitive json)
	{
		if (null == json)
		{
			return;
		}

		// Enterprise responses use capitalised keys, for example "Response" instead of "response".
		String sResponse = Helpers.staticString(_enterprise ? "Response" : "response");
		String sRoute = Helpers.staticString(_enterprise ? "Route" : "route");
		String sSummary = Helpers.staticString(_enterprise ? "Summary" : "summary");
		String sDistance = Helpers.staticString(_enterprise ? "Distance" : "distance");
		String sBaseTime = Helpers.staticString(_enterprise ? "BaseTime" : "baseTime");
		String sTrafficTime = Helpers.staticString(_enterprise ? "TrafficTime" : "trafficTime");
		String sShape = Helpers.staticString(_enterprise ? "Shape" : "shape");

		GPrimitive t = json.get(sResponse);
		if (null == t)
		{
			return;
		}

		GPrimitive routes = t.get(sRoute);
		if (null == routes)
		{
			return;
		}
		if (0 == routes.size())
		{
			return;
		}

		// Only the first route is used; any others are ignored.
		GPrimitive route = routes.get(0);
		GPrimitive summary = route.get(sSummary);
		if (null == summary)
		{
			return;
		}

		int distance = (int)summary.getLong(sDistance);
		// Traffic time wins over base time when present, and seconds become milliseconds:
		// trafficTime 600 gives 600000.
		long duration = summary.hasKey(sTrafficTime) ? (summary.getLong(sTrafficTime) * 1000) : (summary.getLong(sBaseTime) * 1000);

		// Build the route polyline from the "lat,lng" shape points.
		GPrimitive shape = route.get(sShape);
		if (null != shape)
		{
			_route = new TrackImpl(3);
			int len = shape.size();
			for (int i = 0; i < len; ++i)
			{
				String coords = shape.getString(i);
				GVector<String> coordsArray = Helpers.split(coords, ",");
				// Malformed points with fewer than two parts are skipped instead of failing the
				// whole route.
				if (null != coordsArray && coordsArray.size() >= 2)
				{
					double lat = Helpers.toDouble(coordsArray.elementAt(0));
					double lng = Helpers.toDouble(coordsArray.elementAt(1));
					// Only latitude and longitude are known, so the remaining float fields are
					// NaN.
					Location loc = new Location(0, lat, lng, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
					_route.addCore(loc);
				}
			}
			// The distance is kept only when a shape exists; without a shape _route stays null and
			// the distance is dropped.
			_route.setDistance(distance);
		}

		// The duration is stored even when no shape was returned.
		_duration = duration;
	}

	////////////////////////////////////////////////////////////////////////////
	// HttpJob Overloads
	////////////////////////////////////////////////////////////////////////////

	public boolean checkResponse(int code, int size)
	{
		// A 200 response with an empty body also counts as a failure.
		return ((200 == code) && (size != 0));
	}

	/**
	 * A negative interval tells HttpJob not to retry, so one failed request is final.
	 */
	public int getRetryInterval(int failures)
	{
		// Never retry.
		return -1;
	}

	////////////////////////////////////////////////////////////////////////////
	// Data
	////////////////////////////////////////////////////////////////////////////

	private GDirectionsPrivate _request;
	private long _duration;
	private GTrackPrivate _route;
	private boolean _enterprise;
	private String _appId;
	private String _appCode;
}
