package com.briroto.android.lib;

import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

class ImageDownloadJob extends HttpJob
{
	/**
	 * Leaves every field null. _briroto and image must be set before onComplete or onAbort runs,
	 * because both dereference them.
	 */
	public ImageDownloadJob()
	{
	}

	public ImageDownloadJob(GBrirotoPrivate briroto, GImagePrivate image, String url, String data)
	{
		// Store the values.
		_briroto = briroto;
		this.image = image;
		this.url = url;
		requestData = data;

		// Mark as currently downloading the image.
		this.image.setState(1);
	}

	////////////////////////////////////////////////////////////////////////////
	// Protected
	////////////////////////////////////////////////////////////////////////////

	public void onPreProcess()
	{
		// Setup the request.
		HttpRequestHelper.setupRequest(_httpConnection, url, requestData, contentType);
	}

	public void onProcessResponse()
	{
		// Return if didn't succeed.
		if (!isSucceeded())
		{
			return;
		}

		// Stop parsing right away if we got an error and the content type is json
		if (checkContentType)
		{
			String mime = _httpConnection.getResponseHeader(Helpers.staticString("Content-Type"));
			if (!Helpers.isEmpty(mime) && mime.equals("application/json"))
			{
				String debugData = _httpConnection.getResponseDataString();
				Debug.dumpPackets(debugData);
				abort();
				return;
			}
		}

		// Attempt to load and convert the downloaded data into an image.
		drawable = HttpRequestHelper.loadDrawable(_httpConnection);
	}

	public void onComplete()
	{
		// Call parent.
		super.onComplete();

		// Make sure we haven't shutdown since we started.
		if (!_briroto.isStarted())
		{
			return;
		}

		// Failure?
		if (null == drawable)
		{
			// Failure is reported only after more than 5 failures. Earlier failures return without
			// any state change or event.
			if (_failures > 5)
			{
				// Tell everyone we failed.
				image.setState(3);
				image.eventsOccurred(_briroto, 7, 1, image);
				this.abort();
			}
			return;
		}

		// Set the image object.
		image.setDrawable(drawable);

		// Tell everyone we're good to go.
		image.setState(2);
		image.eventsOccurred(_briroto, 7, 1, image);
	}

	public void onAbort()
	{
		// Call parent.
		super.onAbort();

		// Make sure we haven't shutdown since we started.
		if (!_briroto.isStarted())
		{
			return;
		}

		// Tell everyone we failed.
		image.setState(3);
		image.eventsOccurred(_briroto, 7, 1, image);
	}

	////////////////////////////////////////////////////////////////////////////
	// HttpJob Implementation
	////////////////////////////////////////////////////////////////////////////

	public boolean checkResponse(int code, int size)
	{
		return ((200 == code) && (size != 0));
	}

	////////////////////////////////////////////////////////////////////////////
	// Data
	////////////////////////////////////////////////////////////////////////////

	protected GBrirotoPrivate _briroto;
	protected GImagePrivate image;
	protected String url;
	protected String contentType;
	protected String requestData;
	protected GDrawablePrivate drawable;
	protected boolean checkContentType = true;
}
