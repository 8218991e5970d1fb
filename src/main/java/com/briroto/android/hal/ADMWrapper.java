/*
 * Every call to ADM goes through Class.forName, getConstructor and getMethod, so the code compiles
 * and loads without the ADM classes, and a missing class or method only shows up at runtime.
 * isAvailable probes for the class. register builds an ADM instance with the Context, then either
 * starts registration or passes an existing id to the running BrirotoService instance.
 */
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.lib.Debug;

/**
 * Push registration with Amazon Device Messaging on Kindle devices, reached by reflection. ADM
 * delivers the registration id to the app's own ADM receiver when it is new; one that exists
 * already is registered with the running instance here.
 */
class ADMWrapper
{
    private static final String ADM_CLASS = "com.amazon.device.messaging.ADM";

    /**
     * Catches Throwable rather than only ClassNotFoundException, so any failure to load or
     * initialise the class also counts as absent.
     */
    public static boolean isAvailable()
    {
        try
        {
            Class.forName(ADM_CLASS);
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Failures from getConstructor, getMethod or invoke are not caught here and reach the caller
     * through the declared Exception.
     */
    public void register(Context context) throws Exception
    {
        // The probe is repeated so callers need not check first; when the class is absent the call
        // logs and returns instead of throwing.
        if (!isAvailable())
        {
            Debug.log(1, "[ADMWrapper.register] ADM is not in the app");
            return;
        }
        Class<?> admClass = Class.forName(ADM_CLASS);
        Object adm = admClass.getConstructor(Context.class).newInstance(context);
        // The reflective result is cast to Boolean, and a false answer ends the call with nothing
        // registered.
        if (!((Boolean) admClass.getMethod("isSupported").invoke(adm)).booleanValue())
        {
            return;
        }
        String id = (String) admClass.getMethod("getRegistrationId").invoke(adm);
        // An id that Helpers.isEmpty accepts as empty leads only to startRegister. A non-empty id
        // is passed on under the "kindleadm" type, but only while BrirotoService._briroto exists;
        // otherwise it is dropped.
        if (Helpers.isEmpty(id))
        {
            admClass.getMethod("startRegister").invoke(adm);
        }
        else if (null != BrirotoService._briroto)
        {
            BrirotoService._briroto.registerDeviceToken("kindleadm", id);
        }
    }
}
