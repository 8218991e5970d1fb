package com.briroto.android.lib;

/**
 * Endpoint for the fixed path "users/self/triggers"; no query string is added, so url returns
 * false.
 */
class TriggersEndpoint extends ApiEndpoint {
    public TriggersEndpoint(ApiEndpoint.RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean url(StringBuilder output) {
        output.append("users/self/triggers");
        return false;
    }

    @Override
    public int methodType() {
        return 1;
    }
}
