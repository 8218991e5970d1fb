/*
 * Drives a Play services API client purely through reflection, so the app runs even when those
 * classes are absent. init resolves every class and method handle once into static fields; Builder
 * and create then use them to build a client with an API and the app's connection callbacks, and
 * the wrapper forwards connect and disconnect. Pending results are read either by calling await or
 * by registering a ResultCallbackHandler proxy that turns the delivered Status into a plain status
 * code. Every call swallows failures, so a missing class shows up as a no-op, null or fallback
 * value.
 */
package com.briroto.android.hal.gms.gms7.common;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 *  Wraps the Google API client class, but fails gracefully if the classes are unavailable.
 *
 */
public class GoogleApiClient {
    private Object self;

    protected GoogleApiClient(Object o) {
        self = o;
    }

    /**
     * Exposes the raw client so other wrappers can pass it as the first argument to reflected API
     * calls such as requestActivityUpdates.
     */
    public Object getSelf() {
        return self;
    }

    public void connect() {
        try {
            connectMethod.invoke(self, (Object[]) null);
        } catch (Throwable t) {
        }
    }

    public void disconnect() {
        try {
            disconnectMethod.invoke(self, (Object[]) null);
        } catch (Throwable t) {
        }
    }

    /**
     * Calls await on the given pending result, then reads getStatusCode from the returned Status;
     * any failure along the way, including an argument that is not a pending result, returns the
     * fixed fallback 13.
     */
    public static int awaitPendingResultStatus(Object o) {
        try {
            Object status = awaitMethod.invoke(o, (Object[])null);
            return (Integer) getStatusCodeMethod.invoke(status, (Object[])null);
        } catch (Throwable t) {
        }

        return 13;
    }

    public interface OnStatusCallbackListener {
        void onResult(int statusCode);
    }

    /**
     * Registers a ResultCallback proxy on the pending result so the listener later receives the
     * status code; if init failed or the call throws, the listener is never called.
     */
    public static void setCallbackPendingResultStatus(Object o, OnStatusCallbackListener listener) {
        try {
            setResultCallbackMethod.invoke(o, ResultCallbackHandler.createProxy(listener));
        } catch (Throwable t) {
        }
    }

    public static boolean isSupported() {
        return _GoogleApiClient != null;
    }

    public static class Builder {
        private Object self;

        public Builder(Context context) {
            try {
                // If the constructor handle is missing or throws, self stays null and every later
                // builder call fails quietly, ending with build returning null.
                self = builderConstructor.newInstance(context);
            } catch (Throwable t) {
            }
        }

        public GoogleApiClient build() {
            try {
                // Wraps whatever the reflected build returns; a null self or missing handle makes
                // invoke throw, giving null instead of a wrapper.
                return new GoogleApiClient(buildMethod.invoke(self, (Object[])null));
            } catch (Throwable t) {
                return null;
            }
        }

        public Builder addApi(Object api) {
            try {
                addApiMethod.invoke(self, api);
            }catch (Throwable t) {
            }

            return this;
        }

        public Builder addConnectionCallbacks(com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks cb) {
            try {
                addConnectionCallbacksMethod.invoke(self, GooglePlayServicesClient.ConnectionCallbacksProxy.create(cb));
            }catch (Throwable t) {
            }

            return this;
        }

        public Builder addOnConnectionFailedListener(com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener cb) {
            try {
                addOnConnectionFailedListenerMethod.invoke(self, GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(cb));
            }catch (Throwable t) {
            }

            return this;
        }

        public static Class<?> _class, _Api;
        private static Constructor<?> builderConstructor;
        private static Method addApiMethod, addConnectionCallbacksMethod, addOnConnectionFailedListenerMethod, buildMethod;
    }

    /**
     * Builds a client with one API and both callbacks; the result is null whenever the reflected
     * build fails, so callers must check it.
     */
    public static GoogleApiClient create(Context context, Object api, com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks cb, com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener) {
        try {
            return new GoogleApiClient.Builder(context).addApi(api).addConnectionCallbacks(cb).addOnConnectionFailedListener(listener).build();
        } catch (Throwable t) {
            return null;
        }
    }

    public static Class<?> _GoogleApiClient;
    private static Method connectMethod, disconnectMethod, awaitMethod, setResultCallbackMethod, getStatusCodeMethod, isSuccessMethod, onResultMethod, hashCodeMethod, equalsMethod;
    private static Class<?> resultCallbackClass, statusClass, pendingResultClass;

    /**
     * Implements the Play ResultCallback interface dynamically, since that interface can't be
     * named at compile time.
     */
    private static class ResultCallbackHandler implements InvocationHandler {
        private OnStatusCallbackListener listener;

        public static Object createProxy(OnStatusCallbackListener listener) {
            return Proxy.newProxyInstance(resultCallbackClass.getClassLoader(), new Class<?>[] { resultCallbackClass }, new ResultCallbackHandler(listener));
        }

        private ResultCallbackHandler(OnStatusCallbackListener listener) {
            this.listener = listener;
        }


        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // onResult passes its Result argument to Status.getStatusCode, so the listener
                // fires only when the result is a Status instance; otherwise invoke throws and the
                // call is dropped.
                if (method.equals(onResultMethod)) {
                    listener.onResult((Integer) getStatusCodeMethod.invoke(args[0], (Object[]) null));
                } else if (method.equals(hashCodeMethod)) {
                    return listener.hashCode();
                } else if (method.equals(equalsMethod)) {
                    try {
                        // Throws, and is answered false, when the other object is not a proxy or
                        // its handler is of another type.
                        ResultCallbackHandler other = (ResultCallbackHandler) Proxy.getInvocationHandler(args[0]);
                        return Boolean.valueOf(listener.equals(other.listener));
                    } catch (Exception ignore) {
                        return Boolean.valueOf(false);
                    }
                } else {
                    return method.invoke(resultCallbackClass, args);
                }
            } catch (Throwable t) {
            }
            return null;
        }
    }

    public static void init() {
        // The guard tests only _GoogleApiClient, so once that class has been found a repeated call
        // returns immediately.
        if (_GoogleApiClient != null) {
            // Already done
            return;
        }

        try {
            _GoogleApiClient = Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            connectMethod = _GoogleApiClient.getMethod("connect", (Class<?>[])null);
            disconnectMethod = _GoogleApiClient.getMethod("disconnect", (Class<?>[])null);

            pendingResultClass = Class.forName("com.google.android.gms.common.api.PendingResult");
            resultCallbackClass = Class.forName("com.google.android.gms.common.api.ResultCallback");
            statusClass = Class.forName("com.google.android.gms.common.api.Status");

            awaitMethod = pendingResultClass.getMethod("await", (Class<?>[])null);
            
            setResultCallbackMethod = pendingResultClass.getMethod("setResultCallback", resultCallbackClass);

            getStatusCodeMethod = statusClass.getMethod("getStatusCode");
            isSuccessMethod = statusClass.getMethod("isSuccess");

            resultCallbackClass.getMethods();
            Class<?> resultClass = Class.forName("com.google.android.gms.common.api.Result");
            onResultMethod = resultCallbackClass.getMethod("onResult", resultClass);

            hashCodeMethod = Object.class.getMethod("hashCode", (Class<?>[]) null);
            equalsMethod = Object.class.getMethod("equals", Object.class);

            Builder._class = Class.forName("com.google.android.gms.common.api.GoogleApiClient$Builder");
            Builder.builderConstructor = Builder._class.getConstructor(Context.class);

            Builder._Api = Class.forName("com.google.android.gms.common.api.Api");

            Builder.addApiMethod = Builder._class.getMethod("addApi", Builder._Api);
            // These lookups use GooglePlayServicesClient's interface classes as parameter types,
            // so that class must be initialised first; otherwise the lookups fail and the
            // remaining Builder handles stay null.
            Builder.addConnectionCallbacksMethod = Builder._class.getMethod("addConnectionCallbacks", GooglePlayServicesClient._ConnectionCallbacks);
            Builder.addOnConnectionFailedListenerMethod = Builder._class.getMethod("addOnConnectionFailedListener", GooglePlayServicesClient._OnConnectionFailedListener);

            Builder.buildMethod = Builder._class.getMethod("build", (Class<?>[]) null);
        } catch (Throwable t) {
        }
    }
}
