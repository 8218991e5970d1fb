/*
 * Sends the drawable's buffer as the request body to the agent's avatar path and reports
 * completion without reading the reply. Like every write call here, it returns 2 as its method
 * type.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

/**
 * Uploads an agent's avatar as the image's encoded bytes. The bytes are no JSON, so the call goes
 * on its own rather than in a batch. The listener gets the agent in its second argument.
 */
class AgentUpdateAvatarCall extends ApiCall {
    public AgentUpdateAvatarCall(GAgent agent, GDrawable avatar, GApiCallListener listener) {
        _agent = agent;
        // The avatar must implement GDrawablePrivate, or this cast throws ClassCastException.
        _avatar = (GDrawablePrivate)avatar;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + StringLookup.str("/avatar");
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public String contentType() {
        // The same type is sent for every drawable, since nothing here inspects the bytes.
        return StringLookup.str("image/jpeg");
    }

    @Override
    public byte[] postData() {
        return _avatar.getBuffer();
    }

    @Override
    public int postDataLength() {
        // Reads the buffer a second time; this length must match the bytes that postData returns.
        return _avatar.getBuffer().length;
    }

    @Override
    public boolean canBatch() {
        return false;
    }

    @Override
    public void process(GPrimitive body) {
        // The reply body is never read, and the first argument is always null.
        _listener.complete(null, _agent);
    }

    private GAgent _agent;
    private GDrawablePrivate _avatar;
}
