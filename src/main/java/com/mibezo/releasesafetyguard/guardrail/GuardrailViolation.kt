/*
 * One breached threshold, with its severity as a plain string such as HIGH.
 */
package com.mibezo.releasesafetyguard.guardrail

data class GuardrailViolation(
    val type: ViolationType,
    val severity: String,
    val message: String,
    val recommendation: String,
)
