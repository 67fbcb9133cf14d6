package com.mibezo.releasesafetyguard

import android.content.Context

/**
 * Holds the platform context handed to [ReleaseSafety.initialize], for the parts that need Android
 * services (storage, thermal status).
 */
object PlatformContext {

    @Volatile
    private var platformContext: Any? = null

    /**
     * The Android Context; throws IllegalStateException when none was set.
     */
    val context: Context
        get() = platformContext as? Context
            ?: throw IllegalStateException("No Android Context set. Pass one to ReleaseSafety.initialize().")

    fun set(context: Any?) {
        platformContext = context
    }

    fun get(): Any? = platformContext

    fun clear() {
        platformContext = null
    }
}
