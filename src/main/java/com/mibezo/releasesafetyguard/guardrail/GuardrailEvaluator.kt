/*
 * Checks a release's safety score and version metrics against configured thresholds. Each breached
 * limit adds one violation, and each violation is logged. A single suggested action is then
 * derived from the list. The checks are independent and run in a fixed order, so up to five
 * violations can appear in that order. Every comparison is strict, so a value exactly at its
 * threshold passes.
 */
package com.mibezo.releasesafetyguard.guardrail

import com.mibezo.releasesafetyguard.config.GuardrailThresholds
import com.mibezo.releasesafetyguard.model.ReleaseSafetyScore
import com.mibezo.releasesafetyguard.model.VersionMetrics

class GuardrailEvaluator(
    private val thresholds: GuardrailThresholds,
    private val logger: GuardrailLogger,
) {
    
    fun evaluate(score: ReleaseSafetyScore, metrics: VersionMetrics): GuardrailResult {
        val violations = mutableListOf<GuardrailViolation>()
        
        // Severity here is the score's own severity() name, not a fixed string like the other
        // checks. determineSuggestedAction only tests for "HIGH".
        if (score.score < thresholds.minSafetyScore) {
            violations.add(GuardrailViolation(
                type = ViolationType.LOW_SAFETY_SCORE,
                severity = score.severity().name,
                message = "Safety score ${score.score} is below threshold ${thresholds.minSafetyScore}",
                recommendation = "Consider rolling back or investigating crashes/ANRs"
            ))
        }
        
        // Rates are shown as percentages: a rate of 0.01234 times 100 is 1.234, which
        // formatDecimal(2) turns into "1.23".
        if (metrics.crashRate() > thresholds.maxCrashRate) {
            violations.add(GuardrailViolation(
                type = ViolationType.HIGH_CRASH_RATE,
                severity = "HIGH",
                message = "Crash rate ${(metrics.crashRate() * 100).formatDecimal(2)}% exceeds threshold ${(thresholds.maxCrashRate * 100).formatDecimal(2)}%",
                recommendation = "Investigate crash logs and consider rollback"
            ))
        }
        
        if (metrics.anrRate() > thresholds.maxAnrRate) {
            violations.add(GuardrailViolation(
                type = ViolationType.HIGH_ANR_RATE,
                severity = "HIGH",
                message = "ANR rate ${(metrics.anrRate() * 100).formatDecimal(2)}% exceeds threshold ${(thresholds.maxAnrRate * 100).formatDecimal(2)}%",
                recommendation = "Review main thread operations and background tasks"
            ))
        }
        
        if (metrics.avgColdStartMs > thresholds.maxColdStartMs) {
            violations.add(GuardrailViolation(
                type = ViolationType.SLOW_COLD_START,
                severity = "MEDIUM",
                message = "Average cold start ${metrics.avgColdStartMs}ms exceeds threshold ${thresholds.maxColdStartMs}ms",
                recommendation = "Optimize application initialization"
            ))
        }
        
        if (metrics.avgMemoryMb > thresholds.maxMemoryMb) {
            violations.add(GuardrailViolation(
                type = ViolationType.HIGH_MEMORY_USAGE,
                severity = "MEDIUM",
                message = "Average memory ${metrics.avgMemoryMb.formatDecimal(1)}MB exceeds threshold ${thresholds.maxMemoryMb.formatDecimal(1)}MB",
                recommendation = "Review memory allocations and potential leaks"
            ))
        }
        
        // Logging runs only after every check is done, once for each violation and before the
        // result is built.
        violations.forEach { logger.logViolation(it) }
        
        return GuardrailResult(
            hasViolations = violations.isNotEmpty(),
            violations = violations,
            suggestedAction = determineSuggestedAction(violations)
        )
    }
    
    /**
     * Low-score and crash-rate violations outrank severity: either one yields CONSIDER_ROLLBACK.
     * Otherwise any HIGH severity, for example an ANR breach, yields INVESTIGATE_IMMEDIATELY. That
     * leaves only cold-start or memory violations, both MEDIUM, for MONITOR_CLOSELY. So ANR plus
     * memory gives INVESTIGATE_IMMEDIATELY.
     */
    private fun determineSuggestedAction(violations: List<GuardrailViolation>): SuggestedAction {
        if (violations.isEmpty()) return SuggestedAction.NONE
        
        val hasHighSeverity = violations.any { it.severity == "HIGH" }
        val hasCritical = violations.any { it.type == ViolationType.LOW_SAFETY_SCORE || it.type == ViolationType.HIGH_CRASH_RATE }
        
        return when {
            hasCritical -> SuggestedAction.CONSIDER_ROLLBACK
            hasHighSeverity -> SuggestedAction.INVESTIGATE_IMMEDIATELY
            else -> SuggestedAction.MONITOR_CLOSELY
        }
    }
}
