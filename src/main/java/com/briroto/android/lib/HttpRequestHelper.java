/*
 * Shared steps around an HttpJob exchange for downloads: setupRequest fills a connection before it
 * is sent, and loadDrawable turns the body read into it into an Android bitmap drawable.
 */
package com.briroto.android.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briroto.android.hal.AndroidDrawable;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

/**
 * Request setup and response decoding shared by the download jobs.
 */
class HttpRequestHelper
{
    /**
     * A request with data is a POST of that data, typed with contentType when one is given;
     * without data it is a GET.
     */
    public static void setupRequest(HttpJob.HttpConnection connection, String url, String data, String contentType)
    {
        connection.setUrl(url);
        if (Helpers.isEmpty(data))
        {
            // Method 1 is GET and sends no body; any content type given is ignored.
            connection.setRequestMethod(1);
            return;
        }

        // Method 2 is POST, which carries the data.
        connection.setRequestMethod(2);
        if (!Helpers.isEmpty(contentType))
        {
            connection.setRequestHeader(Helpers.staticString("Content-Type"), contentType);
        }
        // The data is sent as UTF-8 text through setRequestData.
        connection.setRequestData(data);
    }

    /**
     * Decodes the response body as an image; null when there is none or it isn't an image.
     */
    public static GDrawablePrivate loadDrawable(HttpJob.HttpConnection connection)
    {
        byte[] data = connection.getResponseData();
        if ((null == data) || (0 == data.length))
        {
            return null;
        }

        // decodeByteArray returns null for bytes it cannot decode, and that becomes a null result
        // here.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return (null == bitmap) ? null : new AndroidDrawable(bitmap);
    }
}
