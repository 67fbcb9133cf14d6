/*
 * Adapts SharedPreferences to the KeyValueStorage contract, forwarding each typed read and write
 * one to one. Each write opens its own editor through the androidx edit extension, which applies
 * asynchronously by default, so in-memory reads see the change at once while the disk write
 * follows later.
 */
package com.mibezo.releasesafetyguard.storage

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Android platform implementation of KeyValueStorage
 * Uses SharedPreferences as the underlying storage
 */
class AndroidKeyValueStorage(private val prefs: SharedPreferences) : KeyValueStorage {
    
    override fun putString(key: String, value: String) {
        prefs.edit { putString(key, value) }
    }
    
    override fun getString(key: String, defaultValue: String?): String? {
        return prefs.getString(key, defaultValue)
    }
    
    override fun putLong(key: String, value: Long) {
        prefs.edit { putLong(key, value) }
    }
    
    override fun getLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }
    
    override fun putInt(key: String, value: Int) {
        prefs.edit { putInt(key, value) }
    }
    
    override fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }
    
    override fun putDouble(key: String, value: Double) {
        // SharedPreferences doesn't support Double, store as Float
        prefs.edit { putFloat(key, value.toFloat()) }
    }
    
    override fun getDouble(key: String, defaultValue: Double): Double {
        // Reads back the Float written by putDouble, so 0.1 returns as 0.10000000149011612; a key
        // written as another type makes getFloat throw ClassCastException.
        return prefs.getFloat(key, defaultValue.toFloat()).toDouble()
    }
    
    override fun remove(key: String) {
        prefs.edit { remove(key) }
    }
    
    override fun contains(key: String): Boolean {
        return prefs.contains(key)
    }
    
    override fun clear() {
        prefs.edit { clear() }
    }
}
