/*
 * Listed from least to most urgent, and GuardrailEvaluator returns exactly one.
 */
package com.mibezo.releasesafetyguard.guardrail

enum class SuggestedAction {
    NONE,
    MONITOR_CLOSELY,
    INVESTIGATE_IMMEDIATELY,
    CONSIDER_ROLLBACK
}
