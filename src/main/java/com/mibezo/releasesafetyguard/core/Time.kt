/*
 * Supplies wall-clock milliseconds for session timing, caching and timestamps.
 */
package com.mibezo.releasesafetyguard.core

fun currentTimeMillis(): Long {
    return System.currentTimeMillis()
}
