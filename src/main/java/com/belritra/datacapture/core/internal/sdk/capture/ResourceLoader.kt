package com.belritra.datacapture.core.internal.sdk.capture

import com.belritra.datacapture.core.internal.module.logging.Logger
import com.belritra.datacapture.core.internal.sdk.utils.ResourceResolver
import java.io.File
import java.io.IOException

/**
 * A [ResourceLoader] is responsible for loading a resource from the raw resources.
 */
internal class ResourceLoader : NativeResourceLoader() {

    @Throws(IOException::class)
    override fun load(identifier: String): ByteArray {
        // The identifier may be a filename (with or without file extension) under raw or a resourceName
        val resourceName = File(identifier).nameWithoutExtension
        // For example, "raw/model.bin" becomes "model": folders and the last extension are
        // dropped.
        Logger.logInfo("Resource identifier to be loaded: $resourceName")
        val resIdentifier = ResourceResolver.getResIdentifier(resourceName, "raw")
        // Zero means no raw resource matches; callers get an empty array, not an IOException.
        if (resIdentifier == 0) {
            Logger.logInfo("Request to load an invalid file - resource identifier not found: $resourceName")
            return byteArrayOf()
        }
        // Reads the whole stream into memory.
        ResourceResolver.openRawResource(resIdentifier).let {
            val bytes = it.readBytes()
            it.close()
            return bytes
        }
    }

}
