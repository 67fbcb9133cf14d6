package com.mibezo.releasesafetyguard.baseline

import com.mibezo.releasesafetyguard.model.VersionMetrics

/**
 * Chooses what the current version is compared against.
 */
class BaselineEngine {

    /**
     * The previous version's metrics once they hold a full window of at least [windowSize]
     * sessions; null with no previous version or fewer sessions.
     */
    fun calculateBaseline(
        currentMetrics: VersionMetrics,
        previousMetrics: VersionMetrics?,
        windowSize: Int
    ): VersionMetrics? {
        if (previousMetrics == null || previousMetrics.totalSessions < windowSize) return null
        return previousMetrics
    }
}
