/*
 * Declares five bands from best to worst, so ordinal rises as severity worsens.
 */
package com.mibezo.releasesafetyguard.model

enum class Severity {
    EXCELLENT, GOOD, FAIR, POOR, CRITICAL
}
