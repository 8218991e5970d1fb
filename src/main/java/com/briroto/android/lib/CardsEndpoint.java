/*
 * Endpoint for the fixed path "cards" with no query parameters, which is why url returns false.
 */
package com.briroto.android.lib;

class CardsEndpoint extends ApiEndpoint {
    public CardsEndpoint(ApiEndpoint.RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean url(StringBuilder output) {
        output.append("cards");
        return false;
    }

    @Override
    public int methodType() {
        return 1;
    }

}
