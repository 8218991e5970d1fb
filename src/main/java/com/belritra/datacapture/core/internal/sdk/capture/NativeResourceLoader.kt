/*
 * Abstract base whose single load returns the bytes for an identifier or throws IOException.
 */
package com.belritra.datacapture.core.internal.sdk.capture

import java.io.IOException

/**
 * Loads the resources that the native side of the capture SDK asks for by identifier.
 */
abstract class NativeResourceLoader {

    @Throws(IOException::class)
    abstract fun load(identifier: String): ByteArray

}
