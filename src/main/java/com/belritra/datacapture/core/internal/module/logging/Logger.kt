/*
 * Sends SDK messages to Android's Log under one shared tag, while exceptions skip that tag and
 * have their stack traces printed through printStackTrace instead.
 */
package com.belritra.datacapture.core.internal.module.logging

import android.util.Log

/**
 * Every Log call in this object uses this tag, so filtering on it shows all these messages.
 */
private const val SDC_CORE_TAG = "sdc-core"

internal object Logger {

    @JvmStatic
    fun logError(message: String) {
        Log.e(SDC_CORE_TAG, message)
    }

    @JvmStatic
    fun logInfo(message: String) {
        Log.i(SDC_CORE_TAG, message)
    }

    @JvmStatic
    fun logException(exception: Exception) {
        exception.printStackTrace();
    }

    @JvmStatic
    fun logErrorWithException(errorMessage: String, exception: Exception) {
        Log.e(SDC_CORE_TAG, errorMessage)
        exception.printStackTrace();
    }

}
