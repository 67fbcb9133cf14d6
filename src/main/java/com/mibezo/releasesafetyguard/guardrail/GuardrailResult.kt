/*
 * As GuardrailEvaluator builds it, hasViolations is true exactly when violations is non-empty.
 */
package com.mibezo.releasesafetyguard.guardrail

data class GuardrailResult(
    val hasViolations: Boolean,
    val violations: List<GuardrailViolation>,
    val suggestedAction: SuggestedAction,
)
