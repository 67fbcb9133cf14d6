/*
 * Rounds to one or two decimals. Any other count rounds to a whole number, so 3.7 gives "4.0".
 */
package com.mibezo.releasesafetyguard.guardrail

fun Double.formatDecimal(decimals: Int): String {
    val multiplier = when (decimals) { 1 -> 10.0; 2 -> 100.0; else -> 1.0 }
    val rounded = kotlin.math.round(this * multiplier) / multiplier
    return rounded.toString()
}
