/*
 * Provides activity-recognition updates over a reflected Play services client. init resolves the
 * API token and the ActivityRecognitionApi singleton, then looks up its request and remove methods
 * on the singleton's runtime class. Each instance builds its own client with that token, and the
 * update calls pass the raw client plus the PendingIntent to the singleton.
 */
package com.briroto.android.hal.gms.gms7.location;

import android.app.PendingIntent;
import android.content.Context;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.gms7.common.GoogleApiClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 *  Wraps the Google Activity Recognition API, but fails gracefully if the classes are unavailable.
 *
 */
public class ActivityRecognitionClient extends com.briroto.android.hal.gms.location.ActivityRecognitionClient {
    private GoogleApiClient client = null;

    public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks cb, GooglePlayServicesClient.OnConnectionFailedListener listener) {
        client = GoogleApiClient.create(context, api, cb, listener);
    }

    @Override
    public void connect() {
        client.connect();
    }

    @Override
    public void disconnect() {
        client.disconnect();
    }

    @Override
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent intent) {
        // Any failure, including a null client or a missing method handle, is swallowed, so the
        // request silently does nothing.
        try {
            requestActivityUpdatesMethod.invoke(activityRecognitionApi, client.getSelf(), detectionIntervalMillis, intent);
        } catch (Throwable t) {
        }
    }

    @Override
    public void removeActivityUpdates(PendingIntent intent) {
        try {
            removeActivityUpdatesMethod.invoke(activityRecognitionApi, client.getSelf(), intent);
        } catch (Throwable t) {
        }
    }

    /**
     * Only checks that the client class was found; it does not confirm that init located the
     * activity-recognition methods.
     */
    public static boolean isSupported(Context context) {
        return GoogleApiClient.isSupported();
    }

    /**
     * API token passed to the builder's addApi for each new client.
     */
    private static Object api;
    private static Object activityRecognitionApi;
    private static Method requestActivityUpdatesMethod, removeActivityUpdatesMethod;

    public static boolean init() {
        boolean result = false;

        try {
            DetectedActivity.init();
            ActivityRecognitionResult.init();
            // GoogleApiClient.init must complete before the method lookups below, which take
            // _GoogleApiClient as a parameter type.
            GoogleApiClient.init();

            Class<?> activityRecognitionClass = Class.forName("com.google.android.gms.location.ActivityRecognition");
            Field apiField = activityRecognitionClass.getField("API");
            api = apiField.get(null);

            Field activityRecognitionApiField = activityRecognitionClass.getField("ActivityRecognitionApi");
            activityRecognitionApi = activityRecognitionApiField.get(null);

            // The methods are looked up on the object's concrete class rather than on a declared
            // interface.
            Class<?> activityRecognitionApiClass = activityRecognitionApi.getClass();
            requestActivityUpdatesMethod = activityRecognitionApiClass.getMethod("requestActivityUpdates", GoogleApiClient._GoogleApiClient, Long.TYPE, PendingIntent.class);
            removeActivityUpdatesMethod = activityRecognitionApiClass.getMethod("removeActivityUpdates", GoogleApiClient._GoogleApiClient, PendingIntent.class);

            result = true;
        } catch (Throwable t) {
        }

        return result;
    }
}
