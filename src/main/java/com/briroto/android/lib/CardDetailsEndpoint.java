/*
 * Builds the URL that fetches one card by id, with three flags that choose whether members,
 * invites and objects are requested.
 */
package com.briroto.android.lib;

class CardDetailsEndpoint extends ApiEndpoint {
    public CardDetailsEndpoint(ApiEndpoint.RequestCallback callback, String id, boolean members, boolean invites, boolean objects) {
        this.callback = callback;
        _cardId = id;
        _members = members;
        _invites = invites;
        _objects = objects;
    }

    /**
     * All three flags are written as literal "true" or "false", so a query string is always
     * present and the method always returns true, e.g.
     * "cards/42?members=true&invites=false&objects=false".
     */
    public boolean url(StringBuilder output) {
        output.append("cards/");
        output.append(_cardId);
        output.append("?members=");
        output.append(_members ? "true" : "false");
        output.append("&invites=");
        output.append(_invites ? "true" : "false");
        output.append("&objects=");
        output.append(_objects ? "true" : "false");
        return true;
    }

    @Override
    public int methodType() {
        return 1;
    }

    private String _cardId;
    private boolean _members;
    private boolean _invites;
    private boolean _objects;
}
