// Stand-in for the SDK server's remote triggers (part of SdkApi): each user's triggers on invites,
// {id, event{type:"invite", invite_code, initial, recurring, rule}, action}, where the rule is a
// geo_circle {center{lat, lng}, radius} or an eta {eta_threshold_ms}. users/self/triggers lists
// (GET) and creates (POST) them, triggers/<id> deletes them (DELETE).
package standin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkTriggers
{
    private final SdkApi _api;
    /** Triggers by id; each keeps its owner under "owner", which replies leave out. */
    private final Map<String, JSONObject> _triggers = new LinkedHashMap<String, JSONObject>();

    SdkTriggers(SdkApi api)
    {
        _api = api;
    }

    /** users/self/triggers: GET lists the user's triggers, POST creates one from the body. */
    JSONObject userCall(SdkApi.Account self, StandInServer.Request request) throws JSONException
    {
        if (request.method.equals("GET"))
        {
            JSONArray list = new JSONArray();
            for (JSONObject trigger : _triggers.values())
            {
                if (trigger.getString("owner").equals(self.id))
                {
                    list.put(reply(trigger));
                }
            }
            return SdkApi.ok(SdkApi.body().put("triggers", list));
        }
        if (!request.method.equals("POST"))
        {
            return SdkApi.failure("not_found", request.path);
        }
        JSONObject trigger = request.json();
        JSONObject event = trigger.optJSONObject("event");
        JSONObject rule = event == null ? null : event.optJSONObject("rule");
        if (rule == null || !"invite".equals(event.optString("type")) || !validRule(rule))
        {
            return SdkApi.failure("invalid_argument", "event needs type invite and a geo_circle or eta rule");
        }
        if (_api.getInvite(event.optString("invite_code")) == null)
        {
            return SdkApi.failure("invite_code", "unknown invite code");
        }
        trigger.put("id", "tr" + _api.nextId()).put("owner", self.id);
        _triggers.put(trigger.getString("id"), trigger);
        JSONObject body = SdkApi.body();
        JSONObject reply = reply(trigger);
        for (Iterator<String> keys = reply.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            body.put(key, reply.get(key));
        }
        return SdkApi.ok(body);
    }

    /** triggers/<id>: DELETE removes one of the user's triggers. */
    JSONObject triggerCall(SdkApi.Account self, String[] s, StandInServer.Request request) throws JSONException
    {
        JSONObject trigger = s.length == 2 ? _triggers.get(s[1]) : null;
        if (trigger == null || !trigger.getString("owner").equals(self.id) || !request.method.equals("DELETE"))
        {
            return SdkApi.failure("not_found", request.path);
        }
        _triggers.remove(s[1]);
        return SdkApi.ok(SdkApi.body());
    }

    private static boolean validRule(JSONObject rule)
    {
        switch (rule.optString("type"))
        {
            case "geo_circle":
                return rule.optJSONObject("center") != null && rule.optDouble("radius", 0) > 0;
            case "eta":
                return rule.optLong("eta_threshold_ms", 0) > 0;
            default:
                return false;
        }
    }

    private static JSONObject reply(JSONObject trigger) throws JSONException
    {
        JSONObject reply = new JSONObject(trigger.toString());
        reply.remove("owner");
        return reply;
    }
}
