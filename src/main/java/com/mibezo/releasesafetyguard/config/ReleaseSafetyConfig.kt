package com.mibezo.releasesafetyguard.config

import com.mibezo.releasesafetyguard.model.Environment

/**
 * Configuration for the Release Safety Guard.
 *
 * @property appVersion The app version identifier (e.g., "2.1.0")
 * @property environment The current environment
 * @property enableLogging Whether logging is enabled
 * @property sessionTimeoutMs Session timeout in milliseconds
 * @property baselineWindowSize Size of the baseline window
 * @property guardrailThresholds Configurable guardrail thresholds
 */
data class ReleaseSafetyConfig(
    val appVersion: String,
    val environment: Environment = Environment.PRODUCTION,
    val enableLogging: Boolean = false,
    val sessionTimeoutMs: Long = 30 * 60 * 1000, // 30 minutes
    val baselineWindowSize: Int = 100,
    val guardrailThresholds: GuardrailThresholds = GuardrailThresholds()
) {
    /**
     * Runs on construction and on copy(), and any failure throws IllegalArgumentException.
     * Thresholds have already passed their own checks before this block runs.
     */
    init {
        // Rejects both empty and whitespace-only versions.
        require(appVersion.isNotBlank()) { "appVersion must not be blank" }
        // The default is 30 * 60 * 1000 = 1,800,000 ms.
        require(sessionTimeoutMs > 0) { "sessionTimeoutMs must be positive" }
        require(baselineWindowSize > 0) { "baselineWindowSize must be positive" }
    }
}
