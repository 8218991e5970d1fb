package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Represents 'set_ownership' packet for tickets.
 */
class TicketOwnershipTask extends ApiRequest
{
    /**
     * Constructs an TicketOwnershipTask
     * @param briroto Briroto instance
     * @param ticket Ticket to set ownership to
     * @param provider Ownership Setter provider
     * @param data Ownership data
     */
    public TicketOwnershipTask(GBrirotoPrivate briroto, GTicketPrivate ticket, String provider, GPrimitive data)
    {
        this._briroto = briroto;
        this.ticket = ticket;
        // The id and the viewer flag are captured now. url() uses these values even if the ticket
        // or settings change later.
        ticketId = null == ticket ? null : ticket.getId();
        viewersEnabled = _briroto.isInviteViewersTrackingEnabled();

        this.provider = provider;
        this.data = data;

        // create new response empty.
        response = new TicketResponse.ResponseHolder();
        responseHandler = response;
    }

    /**
     * Create full url for this request
     * @return Returns full URL excluding host for this request
     */
    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/");
        url.append(ticketId);
        url.append("/set_ownership?properties=true&invites=true");
        if (viewersEnabled)
            url.append("&viewers=true");
        return true;
    }

    @Override
    public String post()
    {
        // The body is built on the first call and reused afterwards. Changes to provider or data
        // after that are not sent. An empty cached body is rebuilt.
        if (!Helpers.isEmpty(postBody)) {
            return postBody;
        }

        GPrimitive p = new Primitive(2);
        p.put(Helpers.staticString("provider"), provider);
        p.put(Helpers.staticString("data"), data);

        postBody = JsonSerializer.toString(p, 128);
        return postBody;
    }

    /**
     * Process response by parsing out json
     */
    @Override
    public boolean process()
    {
        // on success...
        if (response.result.equals("ok")) {
            // The server ticket is merged in only when the ticket has a parent. Otherwise success
            // leaves the ticket unchanged.
            if (null != ticket.getParent()) {
                ticket.merge(response.ticketResponse.ticket, _briroto, true, true);
            }
        } else
            return false;

        return true;
    }

    /**
     * Reset the response
     */
    @Override
    public void cancel() {
        // The response is reset, but the cached post body is kept for the next attempt.
        response = new TicketResponse.ResponseHolder();
        responseHandler = response;
    }

    @Override
    public int methodType() {
        return 2;
    }

    private String postBody;

    protected GBrirotoPrivate _briroto;
    private GTicketPrivate ticket;
    private String ticketId;
    private boolean viewersEnabled;
    private String provider;
    private GPrimitive data;
    private TicketResponse.ResponseHolder response;
}
