// Stand-in for the SDK server's places of interest (part of SdkApi): each user's POIs under
// users/<id>/pois, listed, created, fetched, updated and deleted by their owner only.
package standin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkPois
{
    static final String[] FIELDS = { "name", "label", "location", "address", "provider_id", "external_id" };

    private final SdkApi _api;
    /** POIs by id, each {id, owner, name, label, location, address, provider_id, external_id}. */
    private final Map<String, JSONObject> _pois = new LinkedHashMap<String, JSONObject>();

    SdkPois(SdkApi api)
    {
        _api = api;
    }

    /** users/<id>/pois (GET list, POST create), users/<id>/pois/<poi> (GET, PUT, DELETE). */
    JSONObject call(SdkApi.Account self, String[] s, StandInServer.Request request) throws JSONException
    {
        if (!s[1].equals(self.id) && !s[1].equals("self"))
        {
            return SdkApi.failure("invalid_access", "not this user's places");
        }
        if (s.length == 3)
        {
            if (request.method.equals("POST"))
            {
                JSONObject poi = new JSONObject().put("id", String.valueOf(_api.nextId())).put("owner", self.id);
                copy(request.json(), poi);
                _pois.put(poi.getString("id"), poi);
                return ok(poi);
            }
            JSONArray list = new JSONArray();
            for (JSONObject poi : _pois.values())
            {
                if (poi.getString("owner").equals(self.id))
                {
                    list.put(reply(poi));
                }
            }
            // The list is the body itself, so it carries no server time.
            return new JSONObject().put("result", "ok").put("body", list);
        }
        JSONObject poi = s.length == 4 ? _pois.get(s[3]) : null;
        if (poi == null || !poi.getString("owner").equals(self.id))
        {
            return SdkApi.failure("invalid_poi", "no such place: " + request.path);
        }
        switch (request.method)
        {
            case "PUT":
                copy(request.json(), poi);
                return ok(poi);
            case "DELETE":
                _pois.remove(s[3]);
                return SdkApi.ok(SdkApi.body());
            default:
                return ok(poi);
        }
    }

    /** Deletes a place as the user's other device would. */
    public void delete(String id)
    {
        synchronized (_api)
        {
            _pois.remove(id);
        }
    }

    /** Takes the known fields that the body has; a null value clears a field. */
    private static void copy(JSONObject from, JSONObject into) throws JSONException
    {
        for (String key : FIELDS)
        {
            if (from.has(key))
            {
                if (from.isNull(key))
                {
                    into.remove(key);
                }
                else
                {
                    into.put(key, from.get(key));
                }
            }
        }
    }

    private static JSONObject reply(JSONObject poi) throws JSONException
    {
        JSONObject reply = new JSONObject();
        for (Iterator<String> keys = poi.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            if (!key.equals("owner"))
            {
                reply.put(key, poi.get(key));
            }
        }
        return reply;
    }

    private static JSONObject ok(JSONObject poi) throws JSONException
    {
        JSONObject body = SdkApi.body();
        JSONObject reply = reply(poi);
        for (Iterator<String> keys = reply.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            body.put(key, reply.get(key));
        }
        return SdkApi.ok(body);
    }
}
