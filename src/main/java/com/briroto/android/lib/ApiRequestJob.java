package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.JsonParser;

/**
 * Sends one API endpoint request and feeds the JSON reply to the endpoint's handler. The endpoint
 * decides about retry and cancel.
 */
class ApiRequestJob extends HttpJob
{
	public ApiRequestJob(boolean packaged, String token, GApiEndpoint endpoint)
	{
		_packaged = packaged;
		_token = token;
		_endpoint = endpoint;
	}

	public void onPreProcess()
	{
		// Grab url.
		_url = ApiRequest.buildUrl(_packaged, _token, _endpoint);
		// The URL is rebuilt each time onPreProcess runs.
		_httpConnection.setUrl(_url);

		// Get request
		String data = _endpoint.post();
		
		// Pick the method from the endpoint's method type and the data.
		int method = pickMethod(_endpoint.methodType(), data);

		// Have request data?
		if (!Helpers.isEmpty(data))
		{
			// Default to JSON.
			_httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
		}

		// Set method and data.
		_httpConnection.setRequestMethod(method);
		_httpConnection.setRequestData(data);

		// Dump packets sent to console.
		Debug.dumpPackets(data);
	}

	public void onProcessResponse()
	{
		// Return if didn't succeed.
		if (!isSucceeded())
		{
			return;
		}

		// Parse HTTP data.
		String result = _httpConnection.getResponseDataString();
		Debug.dumpPackets(result);
		GJsonParser parser = new JsonParser();
		parser.pushHandler(_endpoint.getHandler(parser));
		_success = parser.parse(result);
		// The handler stack is cleared after parsing whether parse succeeded or not.
		parser.clearStack();
	}

	public void onComplete()
	{
		// Call parent.
		super.onComplete();

		// Was there a simple failure?
		if (!isSucceeded())
		{
			// On plain failure the endpoint decides whether to retry. If not, it is cancelled and
			// the job aborted.
			retryOrCancel(false);
			return;
		}

		// Call the callback with succeeded/failed status.
		boolean success = _endpoint.process();
		
		if (success)
		{
			Debug.log(3, _url + " succeeded");
		}
		else
		{
			Debug.log(4, _url + " failed with error: " + _endpoint.getError() + " details: " + _endpoint.getErrorDetail());
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Override HttpJob methods
	////////////////////////////////////////////////////////////////////////////

	public void onRetry()
	{
		// Call parent.
		super.onRetry();

		// Ask the endpoint if we should continue with this retry
		retryOrCancel(true);
	}

	////////////////////////////////////////////////////////////////////////////
	// Private
	////////////////////////////////////////////////////////////////////////////

	private void retryOrCancel(boolean isRetry)
	{
		// Ask the endpoint if we should continue
		boolean retry = _endpoint.shouldRetry(isRetry, _failures);

		// No?
		if (!retry)
		{
			// Cancel the endpoint.
			_endpoint.cancel();

			// Make sure the job is also canceled
			abort();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Data
	////////////////////////////////////////////////////////////////////////////

	private boolean _packaged;
	private String _token;
	private GApiEndpoint _endpoint;
	private String _url;
}
