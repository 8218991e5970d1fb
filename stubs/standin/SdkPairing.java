// Stand-in for the SDK server's device pairing (part of SdkApi): a new device asks for a code
// (account/pairing?api_key), the user's signed-in device claims it (account/pairing/<code>/confirm),
// and the new device's account/create?type=pairing with that code then answers "retry" until the
// code is claimed, and the claiming user's account once it is. A code is good for ten minutes
// and once.
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkPairing
{
    static final String PATH = "account/pairing";
    static final long LIFETIME = 10 * 60 * 1000;

    static final class Pairing
    {
        String apiKey;
        long expires;
        String claimedBy;
    }

    private final SdkApi _api;
    private final Map<String, Pairing> _pairings = new LinkedHashMap<String, Pairing>();
    private final Random _random = new Random();

    SdkPairing(SdkApi api)
    {
        _api = api;
    }

    /** A code as a new device's client would ask for it with the API key; returns the code. */
    public String seedPairingCode(String apiKey)
    {
        synchronized (_api)
        {
            return newPairing(apiKey);
        }
    }

    /** Claims a code as the account's signed-in device would; false for an unknown or used code. */
    public boolean seedClaim(String accountId, String code)
    {
        synchronized (_api)
        {
            Pairing pairing = _pairings.get(code);
            if (pairing == null || pairing.claimedBy != null)
            {
                return false;
            }
            pairing.claimedBy = accountId;
            return true;
        }
    }

    /** The account that claimed a code, or null. */
    public String getClaimer(String code)
    {
        synchronized (_api)
        {
            Pairing pairing = _pairings.get(code);
            return pairing == null ? null : pairing.claimedBy;
        }
    }

    /**
     * account/pairing?api_key (GET, no token needed) and account/pairing/<code>/confirm (POST,
     * with the token of the claiming user).
     */
    JSONObject call(SdkApi.Token token, List<String> apiKeys, StandInServer.Request request) throws JSONException
    {
        String[] s = request.segments();
        if (s.length == 2)
        {
            if (!apiKeys.contains(request.param("api_key")))
            {
                return SdkApi.failure("access_denied", "unknown api_key");
            }
            String code = newPairing(request.param("api_key"));
            return SdkApi.ok(SdkApi.body().put("code", code).put("expires", _pairings.get(code).expires));
        }
        if (s.length != 4 || !s[3].equals("confirm"))
        {
            return SdkApi.failure("not_found", request.path);
        }
        if (token == null)
        {
            return SdkApi.failure("invalid_token", "unknown or expired access token");
        }
        Pairing pairing = _pairings.get(s[2]);
        if (pairing == null || pairing.expires <= SdkApi.now())
        {
            return SdkApi.failure("not_found", "unknown or expired pairing code");
        }
        if (pairing.claimedBy != null)
        {
            return SdkApi.failure("incorrect_state", "the code was claimed already");
        }
        pairing.claimedBy = token.accountId;
        return SdkApi.ok(SdkApi.body());
    }

    /** account/create?api_key&type=pairing with {code} in the body. */
    JSONObject create(StandInServer.Request request) throws JSONException
    {
        String code = request.json().optString("code");
        Pairing pairing = _pairings.get(code);
        if (pairing == null || pairing.expires <= SdkApi.now() || !pairing.apiKey.equals(request.param("api_key")))
        {
            return SdkApi.failure("invalid_argument", "unknown or expired pairing code");
        }
        if (pairing.claimedBy == null)
        {
            return new JSONObject().put("result", "retry").put("body", SdkApi.body());
        }
        _pairings.remove(code);
        SdkApi.Account account = _api.account(pairing.claimedBy);
        return SdkApi.ok(SdkApi.body().put("id", account.id).put("password", account.password));
    }

    private String newPairing(String apiKey)
    {
        StringBuilder code = new StringBuilder();
        do
        {
            code.setLength(0);
            for (int i = 0; i < 6; i++)
            {
                code.append(SdkTickets.ALPHABET.charAt(_random.nextInt(SdkTickets.ALPHABET.length())));
            }
        }
        while (_pairings.containsKey(code.toString()));
        Pairing pairing = new Pairing();
        pairing.apiKey = apiKey;
        pairing.expires = SdkApi.now() + LIFETIME;
        _pairings.put(code.toString(), pairing);
        return code.toString();
    }
}
