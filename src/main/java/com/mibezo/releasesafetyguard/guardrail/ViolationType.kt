/*
 * One value for each threshold check in GuardrailEvaluator, listed in the order the checks run.
 */
package com.mibezo.releasesafetyguard.guardrail

enum class ViolationType {
    LOW_SAFETY_SCORE,
    HIGH_CRASH_RATE,
    HIGH_ANR_RATE,
    SLOW_COLD_START,
    HIGH_MEMORY_USAGE,
}
