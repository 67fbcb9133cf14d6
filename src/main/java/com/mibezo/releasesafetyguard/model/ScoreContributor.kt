package com.mibezo.releasesafetyguard.model

/**
 * Describes one signal's contribution to the final score.
 */
data class ScoreContributor(
    val name: String,
    val impact: Double,
    val currentValue: Double,
    val baselineValue: Double?
)
