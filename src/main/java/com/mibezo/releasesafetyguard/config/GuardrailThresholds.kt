/*
 * Holds a minimum safety score and upper limits on crash rate, ANR rate, cold start time and
 * memory, rejecting out-of-range values when constructed.
 */
package com.mibezo.releasesafetyguard.config

/**
 * Configurable release safety guardrail thresholds.
 */
data class GuardrailThresholds(
    val minSafetyScore: Int = 50,
    val maxCrashRate: Double = 0.05,
    val maxAnrRate: Double = 0.03,
    val maxColdStartMs: Long = 3000,
    val maxMemoryMb: Double = 512.0
) {
    /**
     * Each failed require throws IllegalArgumentException, and copy() runs this check too. Zero
     * rates are accepted, but time and memory must be above zero.
     */
    init {
        require(minSafetyScore in 0..100) { "minSafetyScore must be between 0 and 100" }
        require(maxCrashRate >= 0.0) { "maxCrashRate must be non-negative" }
        require(maxAnrRate >= 0.0) { "maxAnrRate must be non-negative" }
        require(maxColdStartMs > 0) { "maxColdStartMs must be positive" }
        require(maxMemoryMb > 0.0) { "maxMemoryMb must be positive" }
    }
}
