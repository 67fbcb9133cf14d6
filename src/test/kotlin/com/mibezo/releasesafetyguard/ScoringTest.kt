/*
 * Checks ScoringEngine's arithmetic and BaselineEngine's window rule on plain VersionMetrics, with
 * the default thresholds and no Android. The tests show that impacts depend only on the current
 * values, while baseline values are only carried along for display.
 */
package com.mibezo.releasesafetyguard

import com.mibezo.releasesafetyguard.baseline.BaselineEngine
import com.mibezo.releasesafetyguard.config.GuardrailThresholds
import com.mibezo.releasesafetyguard.model.VersionMetrics
import com.mibezo.releasesafetyguard.scoring.ScoringEngine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ScoringTest {

    private val scoring = ScoringEngine(GuardrailThresholds())

    @Test
    fun noSignalScores100WithFourContributorsAndNoBaseline() {
        // With no signal every impact is 0, the score is 100, and the timestamp passes through
        // unchanged.
        val score = scoring.calculateScore(VersionMetrics("1.0", totalSessions = 10), null, 42L)

        assertEquals(100, score.score)
        assertEquals(42L, score.timestamp)
        assertEquals(listOf("crash_rate", "anr_rate", "cold_start", "memory"), score.contributors.map { it.name })
        score.contributors.forEach {
            assertEquals(0.0, it.impact, 0.0)
            assertNull(it.baselineValue)
        }
    }

    @Test
    fun valuesCostTheirShareOfTheWeightUpToTheWhole() {
        // Crash rate at its limit, ANR rate past it, cold start past it, memory at half its limit.
        val current = VersionMetrics(
            "2.0", totalSessions = 20, totalCrashes = 1, totalAnrs = 2,
            avgColdStartMs = 6000.0, avgMemoryMb = 256.0,
        )
        val baseline = VersionMetrics("1.0", totalSessions = 10, totalCrashes = 1, avgColdStartMs = 800.0)
        val score = scoring.calculateScore(current, baseline, 0L)

        // Crash 1/20 = 0.05 sits at its limit, costing 40; ANR 2/20 = 0.1 and cold start 6000 ms
        // are past their limits, costing 30 and 15; memory 256/512 costs half of 15. The total is
        // −92.5, and 100 − 92.5 = 7.5 rounds to 8.
        assertEquals(listOf(-40.0, -30.0, -15.0, -7.5), score.contributors.map { it.impact })
        assertEquals(8, score.score)
        // Baseline rates come from the baseline's own sessions: 1/10 = 0.1, and unset values read
        // 0.0.
        assertEquals(listOf(0.1, 0.0, 800.0, 0.0), score.contributors.map { it.baselineValue })
        assertEquals(listOf(0.05, 0.1, 6000.0, 256.0), score.contributors.map { it.currentValue })
    }

    @Test
    fun zeroRateLimitCostsTheWholeWeightForAnyRateAndScoreStopsAtZero() {
        val strict = ScoringEngine(GuardrailThresholds(maxCrashRate = 0.0, maxAnrRate = 0.0))
        val current = VersionMetrics("1.0", totalSessions = 100, totalCrashes = 1)
        // A zero limit turns a 1% crash rate into the whole 40-point loss, while a zero ANR rate
        // costs nothing because values of zero or less are checked first.
        assertEquals(listOf(-40.0, 0.0), strict.calculateScore(current, null, 0L).contributors.take(2).map { it.impact })

        val worst = VersionMetrics(
            "1.0", totalSessions = 1, totalCrashes = 5, totalAnrs = 5,
            avgColdStartMs = 1e9, avgMemoryMb = 1e9,
        )
        // Every signal costs its whole weight, so the total is −100 and the score lands on 0.
        assertEquals(0, strict.calculateScore(worst, null, 0L).score)
    }

    @Test
    fun baselineIsThePreviousVersionOnlyWithAFullWindow() {
        val baselineEngine = BaselineEngine()
        val current = VersionMetrics("2.0", totalSessions = 1)
        val previous = VersionMetrics("1.0", totalSessions = 5)

        assertNull(baselineEngine.calculateBaseline(current, null, 5))
        assertNull(baselineEngine.calculateBaseline(current, previous, 6))
        // Five previous sessions fill a window of 5 but not a window of 6, and the previous
        // instance itself is returned.
        assertSame(previous, baselineEngine.calculateBaseline(current, previous, 5))
    }
}
