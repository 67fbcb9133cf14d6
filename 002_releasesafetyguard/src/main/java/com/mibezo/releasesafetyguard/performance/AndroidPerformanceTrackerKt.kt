@file:JvmName("AndroidPerformanceTrackerKt")

package com.mibezo.releasesafetyguard.performance

/**
 * Android actual for createPerformanceTracker; each call returns a new tracker.
 */
actual fun createPerformanceTracker(): PerformanceTracker = AndroidPerformanceTracker()
