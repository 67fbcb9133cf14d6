@file:JvmName("AndroidCrashHandlerKt")

package com.mibezo.releasesafetyguard.crash

/**
 * Returns a new handler that does nothing until install is called.
 */
fun createCrashHandler(): CrashHandler = AndroidCrashHandler()
