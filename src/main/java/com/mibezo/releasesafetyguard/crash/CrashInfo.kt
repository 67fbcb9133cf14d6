package com.mibezo.releasesafetyguard.crash

/**
 * Information about a crash/exception.
 * 
 * @property exception Exception class name
 * @property message Exception message
 * @property stackTrace Stack trace string
 * @property timestamp When the crash occurred (epoch millis)
 * @property threadName Thread where crash occurred
 * @property isFatal Whether this crash would terminate the app
 */
data class CrashInfo(
    val exception: String,
    val message: String?,
    val stackTrace: String,
    val timestamp: Long,
    val threadName: String,
    val isFatal: Boolean = true,
)
