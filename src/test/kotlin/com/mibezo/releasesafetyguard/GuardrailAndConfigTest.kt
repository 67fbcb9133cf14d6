/*
 * Checks GuardrailEvaluator against the default thresholds, along with the constructor checks on
 * GuardrailThresholds and ReleaseSafetyConfig. The evaluator gets a logger that appends each
 * violation to logged, so a test can compare what evaluate returns with what was logged. The cases
 * imply these default limits: minimum score 50, crash rate 5%, ANR rate 3%, cold start 3000 ms and
 * memory 512 MB, with a value exactly at its limit passing.
 */
package com.mibezo.releasesafetyguard

import com.mibezo.releasesafetyguard.config.GuardrailThresholds
import com.mibezo.releasesafetyguard.config.ReleaseSafetyConfig
import com.mibezo.releasesafetyguard.guardrail.GuardrailEvaluator
import com.mibezo.releasesafetyguard.guardrail.GuardrailLogger
import com.mibezo.releasesafetyguard.guardrail.GuardrailViolation
import com.mibezo.releasesafetyguard.guardrail.SuggestedAction
import com.mibezo.releasesafetyguard.guardrail.ViolationType
import com.mibezo.releasesafetyguard.model.ReleaseSafetyScore
import com.mibezo.releasesafetyguard.model.VersionMetrics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GuardrailAndConfigTest {

    /**
     * Shared by every case of the reused evaluator, so the loop clears it before each evaluation.
     */
    private val logged = mutableListOf<GuardrailViolation>()
    private val evaluator = GuardrailEvaluator(GuardrailThresholds(), object : GuardrailLogger {
        override fun logViolation(violation: GuardrailViolation) {
            logged += violation
        }
    })

    private fun score(value: Int) = ReleaseSafetyScore(value, emptyList(), 0L)

    /**
     * The session count is fixed at 100, so crash and ANR counts read directly as percentages: 6
     * crashes gives a rate of 0.06.
     */
    private fun metrics(crashes: Int = 0, anrs: Int = 0, coldStartMs: Double = 0.0, memoryMb: Double = 0.0) =
        VersionMetrics("1.0", totalSessions = 100, totalCrashes = crashes, totalAnrs = anrs,
            avgColdStartMs = coldStartMs, avgMemoryMb = memoryMb)

    @Test
    fun eachCheckReportsItsOwnViolationAndValuesAtTheLimitPass() {
        // Each case pushes exactly one signal just past its limit and expects that signal's
        // violation alone, together with its own suggested action.
        val cases = listOf(
            Triple(score(49), metrics(), ViolationType.LOW_SAFETY_SCORE to SuggestedAction.CONSIDER_ROLLBACK),
            Triple(score(100), metrics(crashes = 6), ViolationType.HIGH_CRASH_RATE to SuggestedAction.CONSIDER_ROLLBACK),
            Triple(score(100), metrics(anrs = 4), ViolationType.HIGH_ANR_RATE to SuggestedAction.INVESTIGATE_IMMEDIATELY),
            Triple(score(100), metrics(coldStartMs = 3001.0), ViolationType.SLOW_COLD_START to SuggestedAction.MONITOR_CLOSELY),
            Triple(score(100), metrics(memoryMb = 512.5), ViolationType.HIGH_MEMORY_USAGE to SuggestedAction.MONITOR_CLOSELY),
        )
        for ((score, metrics, expected) in cases) {
            logged.clear()
            val result = evaluator.evaluate(score, metrics)
            assertEquals(listOf(expected.first), result.violations.map { it.type })
            assertEquals(expected.second, result.suggestedAction)
            // The logger receives the same violations that are returned, in the same order.
            assertEquals(result.violations, logged)
        }

        // At the limits: 5/100 = 0.05, 3/100 = 0.03, 3000 ms, 512 MB and a score of 50 all pass,
        // so the action is NONE.
        val atLimits = evaluator.evaluate(score(50), metrics(crashes = 5, anrs = 3, coldStartMs = 3000.0, memoryMb = 512.0))
        assertEquals(false, atLimits.hasViolations)
        assertEquals(SuggestedAction.NONE, atLimits.suggestedAction)
    }

    @Test
    fun suggestedActionTakesTheMostUrgentViolation() {
        // CONSIDER_ROLLBACK outranks INVESTIGATE_IMMEDIATELY, which outranks MONITOR_CLOSELY,
        // whatever other violations come along.
        assertEquals(SuggestedAction.CONSIDER_ROLLBACK,
            evaluator.evaluate(score(100), metrics(crashes = 6, anrs = 4, coldStartMs = 4000.0)).suggestedAction)
        assertEquals(SuggestedAction.INVESTIGATE_IMMEDIATELY,
            evaluator.evaluate(score(100), metrics(anrs = 4, coldStartMs = 4000.0, memoryMb = 600.0)).suggestedAction)
    }

    @Test
    fun invalidConfigValuesAreRejected() {
        // Wrapped in lambdas so that each construction throws inside assertThrows. Rates may be
        // 0.0, but cold start and memory limits must be positive, and a blank version is rejected.
        val invalid = listOf<() -> Any>(
            { GuardrailThresholds(minSafetyScore = 101) },
            { GuardrailThresholds(minSafetyScore = -1) },
            { GuardrailThresholds(maxCrashRate = -0.01) },
            { GuardrailThresholds(maxAnrRate = -0.01) },
            { GuardrailThresholds(maxColdStartMs = 0) },
            { GuardrailThresholds(maxMemoryMb = 0.0) },
            { ReleaseSafetyConfig(appVersion = " ") },
            { ReleaseSafetyConfig(appVersion = "1.0", sessionTimeoutMs = 0) },
            { ReleaseSafetyConfig(appVersion = "1.0", baselineWindowSize = 0) },
        )
        invalid.forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }
}
