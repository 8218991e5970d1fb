/*
 * The single place where engine code obtains platform services, always typed as the
 * platform-neutral interfaces so that Android classes stay inside this package. Most methods build
 * a new object on every call from the given Context and keep nothing. The location and proximity
 * factories choose between two implementations on each call, so the choice is not cached. Storage
 * calls differ only in the flag they pass to FileDirectory.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.location.LocationManager;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.lib.GLocationProfilePrivate;

/**
 * Creates the Android implementations of the hal types for the engine.
 */
public class HalFactory
{
    /**
     * Each call wraps the context in a new holder; no holder is shared between callers.
     */
    public static GContextHolder createContextHolder(Context context)
    {
        return new AndroidContextHolder(context);
    }

    public static GServiceWrapper createServiceWrapper()
    {
        // Takes no context; the wrapper receives its instance later through GServiceWrapper.start.
        return new BrirotoServiceWrapper();
    }

    /**
     * Runs tasks on the main thread.
     */
    public static GHandler createHandler()
    {
        return new AndroidHandler();
    }

    /**
     * Not started; the caller starts it.
     */
    public static Thread createThread(Runnable task)
    {
        // Every thread made here carries the same name, which is what stack traces and thread
        // dumps show.
        return new Thread(task, "BrirotoWorker");
    }

    public static GMutex createMutex()
    {
        // A new, independent lock on each call; two mutexes from here never exclude each other.
        return new Mutex();
    }

    public static GSemaphore createSemaphore()
    {
        return new Semaphore();
    }

    //==============================================================================================
    // Storage
    //==============================================================================================

    /**
     * The SDK's folder (internal files or external cache) with an optional sub-path; null when it
     * does not exist.
     */
    public static GDirectory openDirectory(Context context, String path, boolean internal)
    {
        return FileDirectory.openDirectory(context, path, internal, false);
    }

    /**
     * As openDirectory, creating the folders first.
     */
    public static GDirectory createDirectory(Context context, String path, boolean internal)
    {
        // The true flag asks FileDirectory to create missing folders; everything else matches
        // openDirectory.
        return FileDirectory.openDirectory(context, path, internal, true);
    }

    public static GSharedPreferences openSharedPreferences(Context context, String name)
    {
        return new AndroidSharedPreferences(context, name);
    }

    /**
     * All namespaces share the one keychain file; the keys the engine builds carry the namespace.
     */
    public static GKeychain openKeychain(Context context, String namespace)
    {
        // namespace is not passed on, so calls with different namespaces read and write the same
        // entries.
        return new PrefsKeychain(context);
    }

    //==============================================================================================
    // Location
    //==============================================================================================

    /**
     * Play Services' fused location when it is there, else the platform's LocationManager.
     */
    public static GLocationProvider createLocationProvider(Context context)
    {
        // Checked on every call, so two providers created at different times can be of different
        // kinds.
        if (FuseLocationProvider.isSupported(context))
        {
            return new FuseLocationProvider(context);
        }
        // The fallback needs nothing beyond the platform.
        return new LocationManagerProvider(context);
    }

    /**
     * Play Services' geofences when they are there, else the LocationManager's proximity alerts.
     */
    public static GProximityProvider createProximityProvider(Context context)
    {
        // Same selection rule as createLocationProvider, with the same per-call check.
        if (GeofenceProximityProvider.isSupported(context))
        {
            return new GeofenceProximityProvider(context);
        }
        return new LocationProximityProvider(context);
    }

    /**
     * The platform's proximity can be used when geofences are there, or when the device has a
     * GPS provider for proximity alerts. Otherwise the engine computes proximity itself.
     */
    public static boolean isProximityReliable(Context context)
    {
        if (GeofenceProximityProvider.isSupported(context))
        {
            return true;
        }
        try
        {
            // A missing service or a SecurityException from the platform ends in the catch below
            // and gives false.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getAllProviders lists providers whether they are enabled or not, so this tests
            // whether the device has GPS, not whether GPS is currently on.
            return (null != lm) && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * One of the templates 0 to 3 (background, foreground, not viewing, viewing); null for others.
     */
    public static GLocationProfilePrivate createLocationProfile(int profile)
    {
        // A null profile passes through the cast as null; a profile of another type would throw
        // ClassCastException.
        return (GLocationProfilePrivate) LocationManagerProvider.createProfile(profile);
    }

    public static GActivityProvider createActivityProvider(Context context)
    {
        // A new provider per call; the caller owns its registerUpdates and removeUpdates.
        return new ActivityProvider(context);
    }

    //==============================================================================================
    // People, messages and apps
    //==============================================================================================

    public static GUserProfile createUserProfile(Context context)
    {
        return new AndroidUserProfile(context);
    }

    public static GContactsProvider createContactsProvider(Context context)
    {
        // A new provider per call, inactive until the caller calls start.
        return new AndroidContactsProvider(context);
    }

    public static GCalendarProvider createCalendarProvider(Context context)
    {
        // A new provider per call, inactive until the caller calls start.
        return new AndroidCalendarProvider(context);
    }

    public static GSmsProvider createSmsProvider(Context context)
    {
        // SmsSender sends messages and reports the results to the listener given with each
        // message.
        return new SmsSender(context);
    }

    public static GSmsReceiver createSmsReceiver(Context context)
    {
        // SmsReceiver reads the inbox and new messages once its start is called.
        return new SmsReceiver(context);
    }

    public static GIntent createIntent()
    {
        // The only source of intents that InvocationAgent accepts, since it casts every GIntent to
        // AndroidIntent.
        return new AndroidIntent();
    }

    public static GInvocationAgent createInvocationAgent(Context context)
    {
        return new InvocationAgent(context);
    }

    public static GClipboard createClipboard(Context context)
    {
        // A new Clipboard per call, bound to the given context.
        return new Clipboard(context);
    }
}
