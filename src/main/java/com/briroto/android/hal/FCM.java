/*
 * Gets a push token from Firebase Cloud Messaging and passes it to the running engine, touching
 * Firebase only through reflection. register() first checks that the messaging class loads. It
 * then fetches the token on a pool thread, where blocking is allowed, and posts the registration
 * to the engine's handler. A missing class, a failed fetch or an absent engine all end quietly
 * without a retry.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

/**
 * Push registration with Firebase Cloud Messaging, reached by reflection so that apps without
 * Firebase run unchanged: there, no token is ever registered and push counts as unavailable.
 */
class FCM
{
    /**
     * Used both for the presence check and for the reflective calls, so the two always agree on
     * the class.
     */
    private static final String MESSAGING_CLASS = "com.google.firebase.messaging.FirebaseMessaging";

    public static boolean isAvailable()
    {
        try
        {
            // Catching Throwable also covers class-loading errors, not only
            // ClassNotFoundException.
            Class.forName(MESSAGING_CLASS);
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Fetches the app's token in the background and registers it with the running instance.
     */
    public static void register()
    {
        if (!isAvailable())
        {
            Debug.log(1, "[FCM.register] Firebase Messaging is not in the app");
            return;
        }
        // Fetching the token blocks until it arrives, so it runs on the pool and never on the
        // caller's thread.
        BrirotoThreadPool.instance().submit(new Runnable()
        {
            @Override
            public void run()
            {
                final String token = fetchToken();
                // An empty token, or no running engine when the token arrives, drops the
                // registration for this call.
                if (Helpers.isEmpty(token) || (null == BrirotoService._briroto))
                {
                    return;
                }
                // The engine runs on its handler's thread.
                BrirotoService._briroto.getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again because the engine may go away between posting and
                        // running.
                        if (null != BrirotoService._briroto)
                        {
                            // The literal "google" is passed as the provider name together with
                            // the token.
                            BrirotoService._briroto.registerDeviceToken("google", token);
                        }
                    }
                });
            }
        });
    }

    /**
     * FirebaseMessaging.getInstance().getToken(), awaited through Tasks.await; null on failure.
     */
    private static String fetchToken()
    {
        try
        {
            // Each step resolves a class or method by name, so an exception from any of them, or
            // from the task itself, ends in the catch below and yields null.
            Class<?> messaging = Class.forName(MESSAGING_CLASS);
            Object instance = messaging.getMethod("getInstance").invoke(null);
            Object task = messaging.getMethod("getToken").invoke(instance);
            Class<?> tasks = Class.forName("com.google.android.gms.tasks.Tasks");
            Class<?> taskClass = Class.forName("com.google.android.gms.tasks.Task");
            // Tasks.await throws when called on the main thread, which is why register() runs this
            // on the pool.
            Method await = tasks.getMethod("await", taskClass);
            return (String) await.invoke(null, task);
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
            return null;
        }
    }
}
