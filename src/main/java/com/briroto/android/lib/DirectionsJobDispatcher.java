/*
 * Chooses and queues the directions job for a request from the provider config's "src" value: 1
 * queues a DirectionsJob, 3 a HereRouteJob, and 4 a RouteJob built from the access token and base
 * url in params.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DirectionsJobDispatcher
{
	public static void createDirectionsJob(GJobQueue jobQueue, GPrimitive config, GPrimitive params, GDirectionsPrivate request)
	{
		int src = (int)config.getLong(Helpers.staticString("src"));
		switch (src)
		{
			case 1:
			{
				jobQueue.addJob(new DirectionsJob(request));
				break;
			}

			case 3:
			{
				jobQueue.addJob(new HereRouteJob(config, request));
				break;
			}

			case 4:
			{
				String accessToken = params.getString(CoreFactory.createString("access_token"));
				String baseUrl = params.getString(CoreFactory.createString("base_url"));
				jobQueue.addJob(new RouteJob(baseUrl, config, accessToken, request));
				break;
			}

			// Any other src queues no job, so nothing in this method ever completes or fails the
			// request.
			default:
			{
				// Not supported.
				break;
			}
		}
	}
}
