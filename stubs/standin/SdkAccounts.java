// Stand-in for the SDK server's linked accounts (part of SdkApi): the accounts of other services
// (twitter, facebook, evernote …) linked to a user, which users/self/linked_accounts/<type>/refresh
// describes, and the account confirmations that users/self/linked_accounts/<type>/confirm takes
// before the device has an account (so without an access token).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkAccounts
{
    static final String PATH = "users/self/linked_accounts/";

    private final SdkApi _api;
    /** Linked accounts by user id, then by type. */
    private final Map<String, Map<String, JSONObject>> _linked = new LinkedHashMap<String, Map<String, JSONObject>>();
    private final List<JSONObject> _confirmations = new ArrayList<JSONObject>();

    SdkAccounts(SdkApi api)
    {
        _api = api;
    }

    /** Links an account of another service to a user, as the user would on the service's site; null unlinks. */
    public void seedLinkedAccount(String accountId, String type, JSONObject account)
    {
        synchronized (_api)
        {
            if (!_linked.containsKey(accountId))
            {
                _linked.put(accountId, new LinkedHashMap<String, JSONObject>());
            }
            if (account == null)
            {
                _linked.get(accountId).remove(type);
            }
            else
            {
                _linked.get(accountId).put(type, account);
            }
        }
    }

    /** The confirmations received, in order: type, locale, region, payload. */
    public List<JSONObject> getConfirmations()
    {
        synchronized (_api)
        {
            return new ArrayList<JSONObject>(_confirmations);
        }
    }

    /** users/self/linked_accounts/<type>/refresh (token), users/self/linked_accounts/<type>/confirm (none). */
    JSONObject call(SdkApi.Account self, StandInServer.Request request) throws JSONException
    {
        String[] s = request.path.substring(PATH.length()).split("/");
        if (s.length != 2)
        {
            return SdkApi.failure("not_found", request.path);
        }
        if (s[1].equals("confirm"))
        {
            return confirm(s[0], request);
        }
        if (self == null)
        {
            return SdkApi.failure("invalid_token", "unknown or expired access token");
        }
        if (!s[1].equals("refresh"))
        {
            return SdkApi.failure("not_found", request.path);
        }
        Map<String, JSONObject> linked = _linked.get(self.id);
        JSONObject account = linked == null ? null : linked.get(s[0]);
        return account == null ? SdkApi.failure("not_linked", "no " + s[0] + " account is linked")
            : SdkApi.ok(SdkApi.body().put("account", account));
    }

    /** A confirmation names its type as the path does and carries what is to be confirmed. */
    private JSONObject confirm(String type, StandInServer.Request request) throws JSONException
    {
        JSONObject payload = request.json();
        if (!type.equals(payload.optString("type")) || payload.length() < 2)
        {
            return SdkApi.failure("invalid_argument", "a confirmation of " + type + " needs its type and data");
        }
        _confirmations.add(new JSONObject().put("type", type).put("locale", request.param("locale"))
            .put("region", request.param("region")).put("payload", payload));
        return SdkApi.ok(SdkApi.body());
    }
}
