// Stand-in for the SDK server's favorites (part of SdkApi): each user's favorites as the user's
// other clients set them, with a version that changes with every change; users/self/favorites
// returns both, and the push n_sync carries the version.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkFavorites
{
    private final SdkApi _api;
    /** {version, data} by user id. */
    private final Map<String, JSONObject> _favorites = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Integer> _fetches = new LinkedHashMap<String, Integer>();

    SdkFavorites(SdkApi api)
    {
        _api = api;
    }

    /** Sets a user's favorites (any JSON value) as another of the user's clients would; returns the new version. */
    public String seedFavorites(String accountId, Object data) throws JSONException
    {
        synchronized (_api)
        {
            String version = "f" + _api.nextId();
            _favorites.put(accountId, new JSONObject().put("version", version).put("data", data));
            return version;
        }
    }

    /** How often the user's client fetched the favorites. */
    public int getFetches(String accountId)
    {
        synchronized (_api)
        {
            Integer fetches = _fetches.get(accountId);
            return fetches == null ? 0 : fetches;
        }
    }

    /** users/self/favorites: the version and data; a user who never had favorites has version "0" and none. */
    JSONObject call(SdkApi.Account self) throws JSONException
    {
        _fetches.put(self.id, getFetches(self.id) + 1);
        JSONObject favorites = _favorites.get(self.id);
        JSONObject body = SdkApi.body().put("version", favorites == null ? "0" : favorites.getString("version"));
        return SdkApi.ok(favorites == null ? body : body.put("data", favorites.get("data")));
    }
}
