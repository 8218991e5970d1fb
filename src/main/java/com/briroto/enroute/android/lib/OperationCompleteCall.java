/*
 * Names the operation's complete endpoint from its id and sends no body of its own. On success it
 * ignores the reply and hands the same operation object back to the listener, so no local state is
 * changed here.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Completes an operation; the listener gets the same operation back.
 */
class OperationCompleteCall extends ApiCall {
    public OperationCompleteCall(GOperationPrivate operation, GApiCallListener listener) {
        _operation = operation;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("operation/") + Helpers.toString(_operation.getId()) + StringLookup.str("/complete");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public void process(GPrimitive body) {
        _listener.complete(_operation, null);
    }

    private GOperationPrivate _operation;
}
