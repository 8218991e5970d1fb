/*
 * Targets one trigger at triggers/{id}, with method type 4, using the id and callback given to the
 * constructor.
 */
package com.briroto.android.lib;

class DeleteTriggerEndpoint extends ApiEndpoint
{
    public DeleteTriggerEndpoint(ApiEndpoint.RequestCallback callback, String id)
    {
        this.callback = callback;
        triggerId = id;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        // triggers/{trigger_id}
        builder.append("triggers/");
        builder.append(triggerId);
        return false;
    }

    @Override
    public int methodType()
    {
        return 4;
    }

    private String triggerId;
}
