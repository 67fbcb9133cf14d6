/*
 * Declares typed get and put operations on string keys, plus remove, contains and clear, so
 * callers stay independent of the backing store; each read falls back to its default when the key
 * is absent.
 */
package com.mibezo.releasesafetyguard.storage

/**
 * Platform-agnostic key-value storage interface
 * Android implementation: SharedPreferences
 */
interface KeyValueStorage {
    fun putString(key: String, value: String)
    fun getString(key: String, defaultValue: String? = null): String?
    fun putLong(key: String, value: Long)
    fun getLong(key: String, defaultValue: Long = 0L): Long
    fun putInt(key: String, value: Int)
    fun getInt(key: String, defaultValue: Int = 0): Int
    fun putDouble(key: String, value: Double)
    fun getDouble(key: String, defaultValue: Double = 0.0): Double
    fun remove(key: String)
    fun contains(key: String): Boolean
    fun clear()
}
