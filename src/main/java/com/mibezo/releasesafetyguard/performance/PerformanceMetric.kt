/*
 * One frame-rate sample: fps, dropped and slow frame counts, and report time.
 */
package com.mibezo.releasesafetyguard.performance

data class PerformanceMetric(
    val fps: Double,
    val droppedFramesCount: Int,
    val slowFramesCount: Int,
    val timestamp: Long
)
