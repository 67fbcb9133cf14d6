@file:JvmName("AndroidFreezeTrackerKt")

package com.mibezo.releasesafetyguard.performance

/**
 * Android actual for createFreezeTracker; each call returns a new, independent tracker.
 */
actual fun createFreezeTracker(): FreezeTracker = AndroidFreezeTracker()
