/*
 * Offers fused location updates, last-known location and geofencing through reflected Play
 * services calls. init loads the LocationServices API token and its FusedLocationApi and
 * GeofencingApi singletons, then finds their methods on the singletons' runtime classes; it reads
 * GoogleApiClient and LocationRequest class handles, so both must be initialised earlier. Each
 * instance builds its own client with that token, and every request passes the raw client first.
 * App listeners become Play LocationListener proxies via LocationListenerHandler, geofence results
 * arrive through GoogleApiClient's status callback, and the nested GeofencingEvent decodes a
 * geofence Intent.
 */
package com.briroto.android.hal.gms.gms7.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.gms7.common.GoogleApiClient;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

/**
 *  Wrapper around Google Play's fused location and geofencing APIs.
 *
 */
public class LocationClient extends com.briroto.android.hal.gms.location.LocationClient {
    GoogleApiClient client = null;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks cb, GooglePlayServicesClient.OnConnectionFailedListener listener) {
        // Builds a separate client per instance using the shared API token; create returns null
        // when the reflected build fails.
        client = GoogleApiClient.create(context, api, cb, listener);
    }

    public static boolean isSupported(Context context) {
        return GoogleApiClient.isSupported();
    }

    @Override
    public void connect() {
        client.connect();
    }

    @Override
    public void disconnect() {
        client.disconnect();
    }

    private static Method requestLocationUpdatesMethod, removeLocationUpdatesMethod, getLastLocationMethod;

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        try {
            // The app's request is unwrapped with getRequest and the listener wrapped in a new
            // proxy; failures are swallowed.
            requestLocationUpdatesMethod.invoke(fusedLocationApi, client.getSelf(), request.getRequest(), LocationListenerHandler.create(listener));
        } catch (Throwable t) {
        }
    }

    @Override
    public void removeLocationUpdates(LocationListener listener) {
        try {
            // A fresh proxy is made here; because LocationListenerHandler answers equals and
            // hashCode from the wrapped listener, it compares equal to the proxy created by
            // requestLocationUpdates for the same listener.
            removeLocationUpdatesMethod.invoke(fusedLocationApi, client.getSelf(), LocationListenerHandler.create(listener));
        } catch (Throwable t) {
        }
    }

    @Override
    public Location getLastLocation() {
        try {
            // Returns null on any failure; otherwise the reflected call's result is passed through
            // unchanged.
            return (Location) getLastLocationMethod.invoke(fusedLocationApi, client.getSelf());
        } catch (Throwable t) {
        }
        return null;
    }

    private static Method addGeofencesMethod, removeGeofencesByRequestIdsMethod, removeGeofencesByPendingIntentMethod;

    @Override
    public void addGeofences(List<Geofence> geofences, PendingIntent intent, final OnAddGeofencesResultListener listener) {
        try {
            // Each wrapper is unwrapped with self so the Play call receives its own geofence
            // objects; a null list throws and is swallowed without calling the listener.
            Vector<Object> geofenceList = new Vector<Object>(geofences.size());

            for (Geofence g : geofences) {
                geofenceList.addElement(g.self());
            }

            // addGeofences returns a pending result, which gets a status callback; the listener
            // receives the status code later, or never if anything here fails.
            GoogleApiClient.setCallbackPendingResultStatus(addGeofencesMethod.invoke(geofencingApi, client.getSelf(), geofenceList, intent), new GoogleApiClient.OnStatusCallbackListener() {
                public void onResult(int statusCode) {
                    listener.onAddGeofencesResult(statusCode);
                }
            });

        } catch (Throwable t) {
        }
    }

    @Override
    public void removeGeofences(List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
        try {
            // Same pattern as addGeofences: the pending result from removal by request IDs reports
            // its status code to the listener.
            GoogleApiClient.setCallbackPendingResultStatus(removeGeofencesByRequestIdsMethod.invoke(geofencingApi, client.getSelf(), geofenceRequestIds), new GoogleApiClient.OnStatusCallbackListener() {
                public void onResult(int statusCode) {
                    listener.onRemoveGeofencesByRequestIdsResult(statusCode);
                }
            });
        } catch (Throwable t) {
        }
    }

    @Override
    public void removeGeofences(PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
        try {
            GoogleApiClient.setCallbackPendingResultStatus(removeGeofencesByPendingIntentMethod.invoke(geofencingApi, client.getSelf(), pendingIntent), new GoogleApiClient.OnStatusCallbackListener() {
                public void onResult(int statusCode) {
                    // The captured pendingIntent is passed back so the listener can tell which
                    // removal finished.
                    listener.onRemoveGeofencesByPendingIntentResult(statusCode, pendingIntent);
                }
            });
        } catch (Throwable t) {
        }
    }

    /**
     * True only when the client class was found and init got at least as far as resolving
     * addGeofences.
     */
    public static boolean isGeofencingSupported(Context context) {
        return GoogleApiClient.isSupported() && (addGeofencesMethod != null);
    }

    /**
     * Same test for fused location, keyed on the requestLocationUpdates handle; since init
     * resolves it before the geofencing handles, location can report supported while geofencing
     * does not.
     */
    public static boolean isLocationSupported(Context context) {
        return GoogleApiClient.isSupported() && (requestLocationUpdatesMethod != null);
    }

    private static Object api, fusedLocationApi, geofencingApi;
    private static Class<?> locationListenerClass, geofencingEventClass;
    private static Method onLocationChangedMethod, hashCodeMethod, equalsMethod;

    /**
     * Dynamic proxy implementing the Play LocationListener interface around an app
     * LocationListener.
     */
    public static class LocationListenerHandler implements InvocationHandler {
        private LocationListener listener;

        public static Object create(LocationListener listener) {
            return Proxy.newProxyInstance(locationListenerClass.getClassLoader(), new Class<?>[] { locationListenerClass }, new LocationListenerHandler(listener));
        }

        private LocationListenerHandler(LocationListener listener) {
            this.listener = listener;
        }


        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // The platform Location is passed straight to the app listener without conversion.
                if (method.equals(onLocationChangedMethod)) {
                    listener.onLocationChanged((Location)args[0]);
                } else if (method.equals(hashCodeMethod)) {
                    return listener.hashCode();
                } else if (method.equals(equalsMethod)) {
                    // A non-proxy argument or a proxy with another handler type throws and is
                    // answered false.
                    try {
                        LocationListenerHandler other = (LocationListenerHandler)Proxy.getInvocationHandler(args[0]);
                        return Boolean.valueOf(listener.equals(other.listener));
                    } catch (Exception ignore) {
                        return Boolean.valueOf(false);
                    }
                } else {
                    return method.invoke(locationListenerClass, args);
                }
            } catch (Throwable t) {
            }
            return null;
        }
    }

    public static boolean init() {
        boolean result = false;

        try {
            locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
            onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", Location.class);
            // Object's hashCode and equals are resolved so invoke can recognise those calls, which
            // a proxy routes through its handler.
            hashCodeMethod = Object.class.getMethod("hashCode", (Class<?>[]) null);
            equalsMethod = Object.class.getMethod("equals", Object.class);

            Class<?> locationServicesClass = Class.forName("com.google.android.gms.location.LocationServices");
            Field apiField = locationServicesClass.getField("API");
            api = apiField.get(null);

            Field fusedLocationApiField = locationServicesClass.getField("FusedLocationApi");
            fusedLocationApi = fusedLocationApiField.get(null);

            // These lookups need GoogleApiClient._GoogleApiClient and
            // LocationRequest._LocationRequest already loaded; if either is missing, the lookup
            // fails, init returns false and the geofencing handles stay null.
            requestLocationUpdatesMethod = fusedLocationApi.getClass().getMethod("requestLocationUpdates", GoogleApiClient._GoogleApiClient, LocationRequest._LocationRequest, locationListenerClass);
            removeLocationUpdatesMethod = fusedLocationApi.getClass().getMethod("removeLocationUpdates", GoogleApiClient._GoogleApiClient, locationListenerClass);

            getLastLocationMethod = fusedLocationApi.getClass().getMethod("getLastLocation", GoogleApiClient._GoogleApiClient);

            Field geofencingApiField = locationServicesClass.getField("GeofencingApi");
            geofencingApi = geofencingApiField.get(null);

            addGeofencesMethod = geofencingApi.getClass().getMethod("addGeofences", GoogleApiClient._GoogleApiClient, List.class, PendingIntent.class);
            removeGeofencesByRequestIdsMethod = geofencingApi.getClass().getMethod("removeGeofences", GoogleApiClient._GoogleApiClient, List.class);
            removeGeofencesByPendingIntentMethod = geofencingApi.getClass().getMethod("removeGeofences", GoogleApiClient._GoogleApiClient, PendingIntent.class);

            // The GeofencingEvent handles are set last, so success requires all of them; a failure
            // here still leaves the location and geofencing handles usable.
            geofencingEventClass = Class.forName("com.google.android.gms.location.GeofencingEvent");
            GeofencingEvent.hasErrorMethod = geofencingEventClass.getMethod("hasError", (Class<?>[])null);
            GeofencingEvent.getGeofenceTransitionMethod = geofencingEventClass.getMethod("getGeofenceTransition", (Class<?>[])null);
            GeofencingEvent.getTriggeringGeofencesMethod = geofencingEventClass.getMethod("getTriggeringGeofences", (Class<?>[])null);

            GeofencingEvent.fromIntentMethod = geofencingEventClass.getMethod("fromIntent", Intent.class);

            result = true;
        } catch (Throwable t) {
        }

        return result;
    }

    /**
     *  Wraps the Google Play GeofencingEvent object.
     *
     */
    public static class GeofencingEvent implements com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent {
        /**
         * Play event parsed from the intent; null when parsing failed, making every getter fall
         * back.
         */
        private Object geofencingEvent = null;

        public GeofencingEvent(Intent intent) {
            try {
                geofencingEvent = fromIntentMethod.invoke(null, intent);
            } catch (Throwable t) {
            }
        }

        @Override
        public boolean hasError() {
            try {
                return (Boolean) hasErrorMethod.invoke(geofencingEvent, (Object[])null);
            } catch (Throwable t) {
            }

            // Any failure, including a null event, reports true, so the event is treated as an
            // error.
            return true;
        }

        @Override
        public int getGeofenceTransition() {
            try {
                return (Integer)getGeofenceTransitionMethod.invoke(geofencingEvent, (Object[])null);
            } catch (Throwable t) {
            }

            // Fallback transition value 0 when the event is missing or the call fails.
            return 0;
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<Geofence> getTriggeringGeofences() {
            try {
                List<Object> objects = (List<Object>) getTriggeringGeofencesMethod.invoke(geofencingEvent, (Object[])null);
                // Each Play geofence is wrapped in the app's Geofence type; a null list or any
                // failure gives null, not an empty list.
                Vector<Geofence> result = new Vector<Geofence>(objects.size());

                for (Object o : objects) {
                    result.addElement(new Geofence(o));
                }

                return result;
            } catch (Throwable t) {
            }

            return null;
        }

        private static Method hasErrorMethod, getGeofenceTransitionMethod, getTriggeringGeofencesMethod;
        private static Method fromIntentMethod;
    }
}
