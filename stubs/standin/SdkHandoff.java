// Stand-in for the SDK server's hand-off of tickets (part of SdkApi): tickets/<id>/set_ownership
// with {provider, data} records that an active ticket is handed to a provider; without a body the
// calling device takes the ticket over from its sibling device.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkHandoff
{
    private final SdkApi _api;
    /** The last hand-off of each ticket: provider, data. */
    private final Map<String, JSONObject> _ownership = new LinkedHashMap<String, JSONObject>();

    SdkHandoff(SdkApi api)
    {
        _api = api;
    }

    /** Who a ticket was last handed to (provider, data), or null if it never was. */
    public JSONObject getOwnership(String ticketId)
    {
        synchronized (_api)
        {
            return _ownership.get(ticketId);
        }
    }

    /** Changes the ticket's owning device; null when done, else the failure to reply. */
    JSONObject setOwnership(SdkTickets.Ticket ticket, SdkApi.Token token, StandInServer.Request request) throws JSONException
    {
        if (ticket.end <= SdkApi.now())
        {
            return SdkApi.failure("incorrect_state", "the ticket has expired");
        }
        JSONObject packet = request.json();
        if (packet.length() == 0)
        {
            ticket.device = token.device;
            return null;
        }
        if (packet.optString("provider").isEmpty())
        {
            return SdkApi.failure("invalid_argument", "a hand-off names its provider");
        }
        _ownership.put(ticket.id, new JSONObject().put("provider", packet.get("provider")).put("data", packet.opt("data")));
        return null;
    }
}
