/*
 * Receives each violation GuardrailEvaluator finds, once per violation per evaluation.
 */
package com.mibezo.releasesafetyguard.guardrail

interface GuardrailLogger {
    fun logViolation(violation: GuardrailViolation)
}
