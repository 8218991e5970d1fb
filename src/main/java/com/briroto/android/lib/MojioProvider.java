package com.briroto.android.lib;

class MojioProvider extends HandoffProvider
{
    public MojioProvider()
    {
        super();
    }

    @Override
    public String getProviderKey()
    {
        return HandoffConstants.MOJIO_PROVIDER_ID();
    }

    @Override
    public String getProviderId()
    {
        return HandoffConstants.MOJIO_PROVIDER_ID();
    }
}
