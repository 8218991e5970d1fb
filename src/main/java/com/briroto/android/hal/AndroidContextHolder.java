/*
 * Holds the platform Context and a resource gateway for the library, keeps one process-wide
 * Context in a static field, and checks this package's manifest for required permissions, services
 * and receivers through PackageManager. The constructor stores the context, installs a
 * NotificationResourceGateway and initializes the Google Play services and Pathsense helpers.
 * verifyFullConfiguration requires the INTERNET permission, and verifyLiteConfiguration requires
 * BrirotoService to be declared; both throw BrirotoException on failure. The static checks are
 * public so other code can use them with any Context.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.pathsense.ProximityProviderPathSense;

import java.util.List;

/**
 * Android context holder.
 *
 */
class AndroidContextHolder implements GContextHolder
{
	/**
	 * A Context that belongs to this app.  This is set by the constructor and by initAppContext
	 * when no context has been stored yet.
	 */
	private static Context appContext = null;

	/**
	 * Platform context.
	 */
	private Context context;

	/**
	 * Platform resource gateway.
	 */
	private GResourceGateway resourceGateway;

	public AndroidContextHolder(Context context)
	{
		this.context = context;
		resourceGateway = new NotificationResourceGateway();
		// The constructor always replaces the static context, unlike initAppContext, which only
		// fills it when it is empty.
		appContext = context;

		// Initialize the Google Play services utilities
		GooglePlayServicesUtil.init();

		// Initialize the Pathsense proximity utilities
		ProximityProviderPathSense.init();
	}

	public void setContext(Context context)
	{
		// A null argument is ignored, so getContext keeps returning the previous context.
		if (context == null)
		{
			return;
		}
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	public void setResourceGateway(GResourceGateway resourceGateway)
	{
		if (resourceGateway == null)
		{
			return;
		}
		this.resourceGateway = resourceGateway;
	}

	public GResourceGateway getResourceGateway()
	{
		return resourceGateway;
	}

	public void verifyFullConfiguration(GBriroto briroto)
	{
		// Require Internet permissions.
		requirePermission("android.permission.INTERNET");
	}

	public void verifyLiteConfiguration(GBriroto briroto)
	{
		// Require background service.
		requireService(BrirotoService.class);
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	/**
	 * A non-null argument is returned as is and stored only if nothing was stored yet; for
	 * example, a call with A stores A, and a later call with B returns B while the stored context
	 * stays A. A null argument returns the stored context, which may itself be null.
	 */
	public static Context initAppContext(Context context)
	{
		if (context != null)
		{
			if (appContext == null)
			{
				appContext = context;
			}
			return context;
		}
		else
		{
			return appContext;
		}
	}

	/**
	 * Throws BrirotoException when the service is not declared for this package.
	 */
	private void requireService(Class<?> cls)
	{
		if (!hasService(context, cls))
		{
			throw new BrirotoException("Missing required manifest service: " + cls.getName());
		}
	}

	private void requirePermission(String name)
	{
		if (!hasPermission(context, name))
		{
			throw new BrirotoException("Missing required manifest permission: " + name);
		}
	}

	private void requireReceiver(String action, String name)
	{
		if (!hasReceiverNamed(context, action, name))
		{
			throw new BrirotoException("Missing required manifest receiver: " + name + " for intent " + action);
		}
	}

	public static boolean hasPermission(Context context, String permission)
	{
		// The check is made against this app's own package name, so it reports what this package
		// holds, not the caller's.
		return (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName()));
	}

	public static List<ResolveInfo> queryReceivers(Context context, String action)
	{
		Intent intent = new Intent(action, null);
		// Limiting the intent to this package means only this app's own declared receivers are
		// counted.
		intent.setPackage(context.getPackageName());
		return context.getPackageManager().queryBroadcastReceivers(intent, 0);
	}

	public static boolean hasReceiver(Context context, String action)
	{
		List<ResolveInfo> list = queryReceivers(context, action);
		// A null or empty result both count as no receiver.
		return ((list != null) && (list.size() != 0));
	}

	public static boolean hasReceiverNamed(Context context, String action, String name)
	{
		List<ResolveInfo> list = queryReceivers(context, action);
		if (list != null)
		{
			for (ResolveInfo info : list)
			{
				if (info.activityInfo != null)
				{
					String infoName = info.activityInfo.name;
					if (infoName != null)
					{
						// The receiver's class name must match exactly, including case.
						if (infoName.equals(name))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static boolean hasService(Context context, Class<?> cls)
	{
		// A null class returns false rather than reaching the Intent constructor.
		if (cls == null)
		{
			return false;
		}
		Intent i = new Intent(context, cls);
		i.setPackage(context.getPackageName());
		// MATCH_DEFAULT_ONLY is passed as the query flag; any match at all counts as declared.
		return (context.getPackageManager().queryIntentServices(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
	}
}
