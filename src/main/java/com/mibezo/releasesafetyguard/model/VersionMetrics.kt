/*
 * Holds per-version session totals and averages, and derives per-session crash and ANR rates from
 * those totals.
 */
package com.mibezo.releasesafetyguard.model

/**
 * Aggregated metrics for a given app version.
 */
data class VersionMetrics(
    val appVersion: String,
    val totalSessions: Int = 0,
    val totalCrashes: Int = 0,
    val totalAnrs: Int = 0,
    val avgColdStartMs: Double = 0.0,
    val avgMemoryMb: Double = 0.0,
    val avgSessionDurationMs: Double = 0.0,
    val lastUpdated: Long = 0L
) {
    /**
     * Zero sessions yields 0.0 rather than dividing by zero; for example, 3 crashes over 120
     * sessions gives 0.025.
     */
    fun crashRate(): Double = if (totalSessions > 0) totalCrashes.toDouble() / totalSessions else 0.0
    fun anrRate(): Double = if (totalSessions > 0) totalAnrs.toDouble() / totalSessions else 0.0
}
