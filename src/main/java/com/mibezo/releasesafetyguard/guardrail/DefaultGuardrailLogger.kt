/*
 * Prints each violation's severity, type, message and recommendation to standard output, but only
 * when logging is enabled.
 */
package com.mibezo.releasesafetyguard.guardrail

class DefaultGuardrailLogger(private val enableLogging: Boolean) : GuardrailLogger {
    override fun logViolation(violation: GuardrailViolation) {
        if (!enableLogging) return
        println("ReleaseSafetyGuard [${violation.severity}] ${violation.type}: ${violation.message}")
        println("  → ${violation.recommendation}")
    }
}
