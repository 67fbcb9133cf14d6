/*
 * Describes one detected main-thread freeze: its duration, when it was reported, and the stack.
 */
package com.mibezo.releasesafetyguard.performance

data class FreezeEvent(
    val durationMs: Long,
    val timestamp: Long,
    val stackTrace: String?
)
