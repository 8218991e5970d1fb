/*
 * Endpoint for the fixed path "users/self/consent"; url adds no query string, so it returns false.
 */
package com.briroto.android.lib;

class ConsentEndpoint extends ApiEndpoint {
    public ConsentEndpoint(ApiEndpoint.RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean url(StringBuilder output) {
        output.append("users/self/consent");
        return false;
    }

    @Override
    public int methodType() {
        return 1;
    }
}
