@file:JvmName("AndroidPerformanceTrackerKt")

package com.mibezo.releasesafetyguard.performance

/**
 * Android factory for PerformanceTracker; each call returns a new tracker.
 */
fun createPerformanceTracker(): PerformanceTracker = AndroidPerformanceTracker()
