package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

class InviteSnapshotRequest extends ImageDownloadJob
{
    //  Constructor
    public InviteSnapshotRequest(GBrirotoPrivate briroto, GImagePrivate image, String ticketId, GPrimitive options, GPrimitive trail)
    {
        //  Set main briroto object and set image object.
        _briroto = briroto;
        this.image = image;

        //  Set content type for snapshot creation request.
        contentType = Helpers.staticString("application/json");

        //  Cache needed params.
        baseUrl = _briroto.getBaseUrl();
        // The access token and SSL flag are read once here. Later changes on the server post do
        // not reach this request.
        GServerPost sp = _briroto.getServerPost();
        sslEnabled = sp.isSslEnabled();
        accessToken = sp.getAccessToken();
        this.ticketId = ticketId;
        params = options;
        body = trail;
    }

    //  Override for pre-processing implementation to build the final URL.
    @Override
    public void onPreProcess()
    {
        //  Build URL for image download.
        StringBuilder buf = new StringBuilder(1024);
        // The URL is built here from the values cached in the constructor. For example, ticket
        // "abc" gives .../invites/abc/snapshot?src=<encoded base URL>. params must be non-null.
        buf.append(sslEnabled ? StaticConfig.HTTPS() : StaticConfig.HTTP());
        buf.append(StaticConfig.SNAPSHOT_BASE_URL);
        buf.append(StaticConfig.BASE_URL_SUFFIX());
        buf.append("invites/");
        buf.append(ticketId);
        buf.append("/snapshot");
        buf.append("?src=");
        buf.append(Helpers.urlEncode(baseUrl));
        Enumeration<String> keys = params.getKeys();
        while(keys.hasMoreElements())
        {
            String key = keys.nextElement();
            GPrimitive val = params.get(key);
            buf.append('&');
            // Keys go in as given. Only string values and the base URL are URL-encoded.
            buf.append(key);
            buf.append('=');
            //  Append the value according to its primitive type.
            switch(val.type())
            {
                // A value with any type code not listed leaves an empty "key=" entry.
                case 8:
                    buf.append(val.getLong());
                    break;

                case 4:
                    buf.append(val.getDouble());
                    break;

                case 16:
                    buf.append(val.getBool() ? "true" : "false");
                    break;

                case 32:
                    buf.append(Helpers.urlEncode(val.getString()));
                    break;
            }
        }
        // url must be assigned before the base pre-processing call at the end of this method.
        url = buf.toString();

        //  Set this URL's authorization header.
        setAuthorization(accessToken);

        //  If we have a trail, serialize it.
        if(body != null)
        {
            requestData = JsonSerializer.toString(body);
        }

        //  Call super.
        super.onPreProcess();
    }

    private String baseUrl;
    private boolean sslEnabled;
    private String accessToken;
    private String ticketId;
    private GPrimitive params;
    private GPrimitive body;
}
