/*
 * Creates a KeyValueStorage backed by a private SharedPreferences file chosen by name.
 */
package com.mibezo.releasesafetyguard.storage

import android.content.Context

import com.mibezo.releasesafetyguard.PlatformContext

/**
 * Platform-specific factory for KeyValueStorage
 */
object KeyValueStorageFactory {
    fun create(name: String): KeyValueStorage {
        val context = PlatformContext.context
        // Calls with the same name reach the same preferences file, so their storages share data.
        val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        return AndroidKeyValueStorage(prefs)
    }
}
