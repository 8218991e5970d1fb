/*
 * Base for request callbacks that carry their owning task. bind stores the owner. The paged
 * success and failure paths fall through to the shorter handlers, and onError does nothing unless
 * overridden.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Request callback bound to a card task. Subclasses handle onSuccess(endpoint, data) and either
 * onFailure or onError; the paged success form is passed on without its page.
 */
abstract class CardCallback<T> implements ApiEndpoint.RequestCallback
{
    protected void bind(T owner)
    {
        // Both fields hold the same owner; the subclasses in these files read task.
        task = owner;
        _task = owner;
    }

    protected void setTask(T owner)
    {
        bind(owner);
    }

    public void onSuccess(ApiEndpoint endpoint, GPrimitive data, GPrimitive page)
    {
        onSuccess(endpoint, data);
    }

    public void onFailure(ApiEndpoint endpoint, String error)
    {
        onError(endpoint, error);
    }

    public void onError(ApiEndpoint endpoint, String error)
    {
    }

    protected T task;
    protected T _task;
}
