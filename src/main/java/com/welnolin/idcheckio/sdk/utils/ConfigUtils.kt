/*
 * Resolves the SDK version string once, when the object is first accessed, from a
 * config.properties resource on the classpath.
 */
package com.welnolin.idcheckio.sdk.utils

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.io.InputStream
import java.util.Properties

/**
 * Handle SDK version
 */
internal object ConfigUtils {

    private const val TAG = "ConfigUtils"

    private const val PROPERTIES_FILENAME = "config.properties"
    private const val SDK_KEY = "sdk.version"
    private const val DATA_SEPARATOR = "::"

    private val properties = Properties()

    /** Get current SDK Version */
    var sdkVersion: String = "5.9.2"

    /**
     * This block runs after properties and sdkVersion are initialized, because Kotlin initializes
     * members in declaration order. If the resource is missing, the default "5.9.2" stays. If the
     * key is missing, the version becomes "-". A value such as "5.9.2::extra" is cut to "5.9.2".
     */
    init {
        getResourceAsStream(PROPERTIES_FILENAME)?.use { inputStream ->
            properties.load(inputStream)
            sdkVersion = properties.getProperty(SDK_KEY)?.let {
                if (it.contains(DATA_SEPARATOR)) {
                    it.split(DATA_SEPARATOR).firstOrNull() ?: it
                } else {
                    it
                }
            } ?: "-"
            LoggingService.writeLog(TAG, "Properties loaded successfully -> SDK Version : $sdkVersion", EnumLogLevel.DEBUG)
        }
    }

    private val contextClassLoader
        get() = Thread.currentThread().contextClassLoader

    /**
     * Tries the thread's context class loader first, and falls back to this class's own resource
     * lookup when that loader is null or finds nothing.
     */
    private fun getResourceAsStream(filename: String): InputStream? =
            contextClassLoader?.getResourceAsStream(filename) ?: ConfigUtils::class.java.getResourceAsStream(filename)
}
