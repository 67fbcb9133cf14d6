package com.mibezo.releasesafetyguard.model

/**
 * A point-in-time snapshot of runtime stability signals.
 */
data class SignalSnapshot(
    val crashCount: Int = 0,
    val anrCount: Int = 0,
    val sessionDurationMs: Long = 0L,
    val coldStartTimeMs: Long = 0L,
    val memoryUsageMb: Double = 0.0,
    val timestamp: Long = 0L
)
