/*
 * Holds one Context and through it turns resource names into ids and ids into raw streams;
 * setContext must run before either lookup.
 */
package com.belritra.datacapture.core.internal.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import java.io.InputStream

/**
 * Resolves resources by name in the app's resources, over the application Context that the
 * capture SDK is started with.
 */
internal object ResourceResolver {

    @SuppressLint("StaticFieldLeak")
    private lateinit var context: Context

    @JvmStatic
    fun setContext(context: Context) {
        // Keeps the application context when there is one, else the given context.
        this.context = context.applicationContext ?: context
    }

    /** The resource's id, or 0 when the app has no resource of that name and type. */
    @SuppressLint("DiscouragedApi")
    @JvmStatic
    fun getResIdentifier(name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    /**
     * An id of 0 from getResIdentifier makes openRawResource throw Resources.NotFoundException.
     */
    @JvmStatic
    fun openRawResource(id: Int): InputStream = context.resources.openRawResource(id)

}
