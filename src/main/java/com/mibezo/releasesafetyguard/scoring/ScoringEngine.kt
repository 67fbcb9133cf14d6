package com.mibezo.releasesafetyguard.scoring

import com.mibezo.releasesafetyguard.config.GuardrailThresholds
import com.mibezo.releasesafetyguard.model.ReleaseSafetyScore
import com.mibezo.releasesafetyguard.model.ScoreContributor
import com.mibezo.releasesafetyguard.model.VersionMetrics

import kotlin.math.roundToInt

/**
 * Scores a version 0–100 against the guardrail thresholds. Each signal costs up to its weight:
 * weight × value / limit, the whole weight at or past its limit.
 */
class ScoringEngine(private val thresholds: GuardrailThresholds) {

    fun calculateScore(
        currentMetrics: VersionMetrics,
        baseline: VersionMetrics?,
        timestamp: Long
    ): ReleaseSafetyScore {
        val contributors = listOf(
            contributor("crash_rate", currentMetrics.crashRate(), baseline?.crashRate(), thresholds.maxCrashRate, 40.0),
            contributor("anr_rate", currentMetrics.anrRate(), baseline?.anrRate(), thresholds.maxAnrRate, 30.0),
            contributor("cold_start", currentMetrics.avgColdStartMs, baseline?.avgColdStartMs, thresholds.maxColdStartMs.toDouble(), 15.0),
            contributor("memory", currentMetrics.avgMemoryMb, baseline?.avgMemoryMb, thresholds.maxMemoryMb, 15.0),
        )
        val score = (100 + contributors.sumOf { it.impact }).roundToInt().coerceIn(0, 100)
        return ReleaseSafetyScore(score = score, contributors = contributors, timestamp = timestamp)
    }

    /**
     * A zero limit (allowed for rates) makes any positive value cost the whole weight.
     */
    private fun contributor(
        name: String,
        value: Double,
        baselineValue: Double?,
        limit: Double,
        weight: Double
    ): ScoreContributor {
        val ratio = when {
            value <= 0.0 -> 0.0
            limit <= 0.0 -> 1.0
            else -> minOf(value / limit, 1.0)
        }
        return ScoreContributor(name = name, impact = 0.0 - weight * ratio, currentValue = value, baselineValue = baselineValue)
    }
}
