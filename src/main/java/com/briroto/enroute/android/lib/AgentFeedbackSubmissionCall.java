/*
 * Posts to the fixed self feedback path, with the given primitive as the body and no process
 * override.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Sends the signed-in agent's feedback, as the app gives it.
 */
class AgentFeedbackSubmissionCall extends ApiCall {
    public AgentFeedbackSubmissionCall(GPrimitive feedback, GApiCallListener listener) {
        _feedback = feedback;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("agent/self/feedback");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public GPrimitive post() {
        // Returns the caller's own object, so changes made to it before this is read are sent as
        // well.
        return _feedback;
    }

    private GPrimitive _feedback;
}
