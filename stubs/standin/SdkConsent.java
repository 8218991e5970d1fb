// Stand-in for the SDK server's consent records (part of SdkApi): each user's last consent as a
// client sent it {consent: yes|no, created_time, type: subject|guardian, partner_id, application,
// app_version, privacy_policy_version, terms_conditions_version}, with the id the server gave it.
// users/self/consent returns it (GET; no id while the user has none) and records a new one (POST).
package standin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConsent
{
    private final SdkApi _api;
    private final Map<String, JSONObject> _consent = new LinkedHashMap<String, JSONObject>();

    SdkConsent(SdkApi api)
    {
        _api = api;
    }

    /** Records a consent as the user's other client would; returns its id. */
    public String seedConsent(String accountId, JSONObject consent) throws JSONException
    {
        synchronized (_api)
        {
            return record(accountId, new JSONObject(consent.toString()));
        }
    }

    /** The user's consent as the server has it, or null. */
    public JSONObject getConsent(String accountId) throws JSONException
    {
        synchronized (_api)
        {
            JSONObject consent = _consent.get(accountId);
            return consent == null ? null : new JSONObject(consent.toString());
        }
    }

    /** users/self/consent. */
    JSONObject call(SdkApi.Account self, StandInServer.Request request) throws JSONException
    {
        if (request.method.equals("POST"))
        {
            JSONObject consent = request.json();
            String state = consent.optString("consent");
            boolean typed = "subject".equals(consent.optString("type")) || "guardian".equals(consent.optString("type"));
            if (!(state.equals("no") || (state.equals("yes") && typed)))
            {
                return SdkApi.failure("invalid_argument", "consent is yes with a type subject|guardian, or no");
            }
            record(self.id, consent);
        }
        JSONObject body = SdkApi.body();
        JSONObject consent = _consent.get(self.id);
        for (Iterator<String> keys = consent == null ? null : consent.keys(); keys != null && keys.hasNext(); )
        {
            String key = keys.next();
            body.put(key, consent.get(key));
        }
        return SdkApi.ok(body);
    }

    private String record(String accountId, JSONObject consent) throws JSONException
    {
        consent.put("id", "cs" + _api.nextId());
        _consent.put(accountId, consent);
        return consent.getString("id");
    }
}
