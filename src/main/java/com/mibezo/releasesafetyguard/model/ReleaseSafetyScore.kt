package com.mibezo.releasesafetyguard.model

/**
 * A composite 0–100 score for the currently running release.
 *
 * Score bands:
 *  90–100  → EXCELLENT
 *  70– 89  → GOOD
 *  50– 69  → FAIR
 *  30– 49  → POOR
 *  0 – 29  → CRITICAL
 */
data class ReleaseSafetyScore(
    val score: Int,
    val contributors: List<ScoreContributor>,
    val timestamp: Long
) {
    /**
     * The else branch only ever receives 0–29, because init rejects anything else.
     */
    fun severity(): Severity = when (score) {
        in 90..100 -> Severity.EXCELLENT
        in 70..89  -> Severity.GOOD
        in 50..69  -> Severity.FAIR
        in 30..49  -> Severity.POOR
        else       -> Severity.CRITICAL
    }

    /**
     * Out-of-range scores throw IllegalArgumentException at construction.
     */
    init {
        require(score in 0..100) { "Score must be between 0 and 100" }
    }
}
