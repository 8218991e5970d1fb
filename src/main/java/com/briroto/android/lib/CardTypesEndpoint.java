/*
 * Endpoint for the fixed path "cards/types"; url adds no query string, so it returns false, and
 * methodType reports 1.
 */
package com.briroto.android.lib;

class CardTypesEndpoint extends ApiEndpoint {
    public CardTypesEndpoint(ApiEndpoint.RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean url(StringBuilder output) {
        output.append("cards/types");
        return false;
    }

    @Override
    public int methodType() {
        return 1;
    }
}
