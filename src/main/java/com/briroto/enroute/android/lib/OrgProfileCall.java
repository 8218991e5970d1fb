package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Platform;

/**
 * This class is used to retrieve organization data from the server.
 *
 * @hide
 */
@SuppressWarnings("JavadocReference")
class OrgProfileCall extends ApiCall
{
    public OrgProfileCall(GApiCallListener listener)
    {
        _listener = listener;
    }

    /*
     * ApiCall methods.
     */

    @Override
    public String url()
    {
        //noinspection HardCodedStringLiteral
        return StringLookup.str("org/self?config=true&os=") + Platform.getOsName();
    }

    /**
     * The whole response is parsed into an Organization, and the listener is completed with null
     * as its second argument.
     */
    @Override
    public void process(GPrimitive jsonData)
    {
        Organization org = new Organization(jsonData);
        _listener.complete(org, null);
    }
}
