/*
 * Builds the server request that registers or unregisters this device with a push provider,
 * choosing the mode once in the constructor from whether an auth id was supplied. url() turns that
 * choice into the endpoint path and query. process() reads the reply captured in the EchoResponse;
 * on "ok" it saves or clears the provider's token in the config and fires an event through the
 * GBrirotoPrivate instance. cancel() swaps in a fresh EchoResponse as both response and response
 * handler.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class DeviceRegistrationRequest extends ApiRequest
{
    public DeviceRegistrationRequest(GBrirotoPrivate briroto, String provider, String authId)
    {
        _briroto = briroto;
        this.provider = provider;
        this.authId = authId;
        // For example, authId "abc" gives "register_device?provider=...&auth_id=abc", while an
        // empty authId gives "unregister_device?provider=..." with no auth_id parameter.
        register = !Helpers.isEmpty(this.authId);
        response = new EchoResponse();
        responseHandler = response;
    }

    ////////////////////////////////////////////////////////////////////////////
    // ApiRequest implementation.
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/self/");
        builder.append((register) ? "register_device" : "unregister_device");
        builder.append("?provider=");
        builder.append(provider);
        if (register)
        {
            builder.append("&auth_id=");
            builder.append(Helpers.urlEncode(authId));
        }
        return true;
    }

    @Override
    public boolean process()
    {
        // Success depends only on result being "ok"; any other result returns false with the
        // config unchanged and no event fired.
        if (response.result.equals("ok"))
        {
            // Save or clear the auth_id in the configuration.
            GConfigPrivate config = (GConfigPrivate) _briroto.getConfig();
            if (register)
            {
                config.saveRegistrationToken(provider, authId);
            }
            else
            {
                config.clearRegistrationToken(provider);
            }

            // Event code 512 follows a registration and 1024 an unregistration; both are sent with
            // type 65538 and the auth id as info.
            int event = (register) ? 512 : 1024;
            _briroto.eventsOccurred(_briroto, 65538, event, authId);

            return true;
        }

        return false;
    }

    @Override
    public void cancel()
    {
        response = new EchoResponse();
        responseHandler = response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GBrirotoPrivate    _briroto;
    private String              provider;
    private String              authId;
    private boolean             register;
    private EchoResponse        response;
}
