@file:JvmName("AndroidFreezeTrackerKt")

package com.mibezo.releasesafetyguard.performance

/**
 * Android factory for FreezeTracker; each call returns a new, independent tracker.
 */
fun createFreezeTracker(): FreezeTracker = AndroidFreezeTracker()
