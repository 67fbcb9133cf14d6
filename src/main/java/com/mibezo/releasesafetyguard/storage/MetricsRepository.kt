package com.mibezo.releasesafetyguard.storage

import com.mibezo.releasesafetyguard.model.VersionMetrics

/**
 * Repository for storing and retrieving release metrics from local storage
 */
class MetricsRepository(private val storage: KeyValueStorage) {
    
    companion object {
        private const val PREFIX_VERSION = "version_metrics_"
        private const val PREFIX_SESSION = "session_"
        private const val KEY_CURRENT_SESSION_START = "current_session_start"
        private const val KEY_CURRENT_SESSION_CRASHES = "current_session_crashes"
        private const val KEY_CURRENT_SESSION_ANRS = "current_session_anrs"
        private const val KEY_COLD_START_TIME = "cold_start_time"
        private const val KEY_LAST_VERSION = "last_version"
        private const val KEY_PREVIOUS_VERSION = "previous_version"
    }
    
    /**
     * Save version metrics
     */
    fun saveVersionMetrics(metrics: VersionMetrics) {
        // Each version gets its own key set, for example "version_metrics_2.1.0_total_sessions"
        // for version "2.1.0".
        val prefix = "${PREFIX_VERSION}${metrics.appVersion}_"
        storage.putInt("${prefix}total_sessions", metrics.totalSessions)
        storage.putInt("${prefix}total_crashes", metrics.totalCrashes)
        storage.putInt("${prefix}total_anrs", metrics.totalAnrs)
        storage.putDouble("${prefix}avg_cold_start", metrics.avgColdStartMs)
        storage.putDouble("${prefix}avg_memory", metrics.avgMemoryMb)
        storage.putDouble("${prefix}avg_session_duration", metrics.avgSessionDurationMs)
        storage.putLong("${prefix}last_updated", metrics.lastUpdated)
        // The last version before a different one is saved stays as the previous version.
        val lastVersion = getLastVersion()
        if (lastVersion != null && lastVersion != metrics.appVersion) {
            storage.putString(KEY_PREVIOUS_VERSION, lastVersion)
        }
        // Whichever version is saved last becomes the last version, whether or not it is newer.
        storage.putString(KEY_LAST_VERSION, metrics.appVersion)
    }
    
    /**
     * Load version metrics for a specific version
     */
    fun loadVersionMetrics(appVersion: String): VersionMetrics? {
        val prefix = "${PREFIX_VERSION}${appVersion}_"
        val totalSessions = storage.getInt("${prefix}total_sessions", 0)
        // Zero sessions counts as no record, so a record saved with totalSessions 0 loads as null.
        if (totalSessions == 0) {
            return null
        }
        
        return VersionMetrics(
            appVersion = appVersion,
            totalSessions = totalSessions,
            totalCrashes = storage.getInt("${prefix}total_crashes", 0),
            totalAnrs = storage.getInt("${prefix}total_anrs", 0),
            avgColdStartMs = storage.getDouble("${prefix}avg_cold_start", 0.0),
            avgMemoryMb = storage.getDouble("${prefix}avg_memory", 0.0),
            avgSessionDurationMs = storage.getDouble("${prefix}avg_session_duration", 0.0),
            lastUpdated = storage.getLong("${prefix}last_updated", 0L)
        )
    }
    
    /**
     * Get the last recorded version
     */
    fun getLastVersion(): String? {
        return storage.getString(KEY_LAST_VERSION)
    }
    
    /**
     * Get the version that was the last one before a different version was saved
     */
    fun getPreviousVersion(): String? {
        return storage.getString(KEY_PREVIOUS_VERSION)
    }
    
    /**
     * Record session start
     */
    fun recordSessionStart(timestamp: Long) {
        // Starting a session resets both counters, so the previous session's counts are gone after
        // this call.
        storage.putLong(KEY_CURRENT_SESSION_START, timestamp)
        storage.putInt(KEY_CURRENT_SESSION_CRASHES, 0)
        storage.putInt(KEY_CURRENT_SESSION_ANRS, 0)
    }
    
    /**
     * Get current session start time
     */
    fun getSessionStart(): Long {
        // Returns 0 when no session start has been recorded or it has been cleared.
        return storage.getLong(KEY_CURRENT_SESSION_START, 0L)
    }
    
    /**
     * Clear current session start time
     */
    fun clearSessionStart() {
        storage.remove(KEY_CURRENT_SESSION_START)
    }
    
    /**
     * Increment crash count for current session
     */
    fun incrementCrashCount() {
        // A missing counter reads as 0, so the first increment stores 1.
        val current = storage.getInt(KEY_CURRENT_SESSION_CRASHES, 0)
        storage.putInt(KEY_CURRENT_SESSION_CRASHES, current + 1)
    }
    
    /**
     * Increment ANR count for current session
     */
    fun incrementAnrCount() {
        val current = storage.getInt(KEY_CURRENT_SESSION_ANRS, 0)
        storage.putInt(KEY_CURRENT_SESSION_ANRS, current + 1)
    }
    
    /**
     * Get current session crash count
     */
    fun getCurrentSessionCrashes(): Int {
        return storage.getInt(KEY_CURRENT_SESSION_CRASHES, 0)
    }
    
    /**
     * Get current session ANR count
     */
    fun getCurrentSessionAnrs(): Int {
        return storage.getInt(KEY_CURRENT_SESSION_ANRS, 0)
    }
    
    /**
     * Record cold start time
     */
    fun recordColdStartTime(timeMs: Long) {
        storage.putLong(KEY_COLD_START_TIME, timeMs)
    }
    
    /**
     * Get cold start time
     */
    fun getColdStartTime(): Long {
        // Returns 0 when no cold start time has been recorded.
        return storage.getLong(KEY_COLD_START_TIME, 0L)
    }
}
