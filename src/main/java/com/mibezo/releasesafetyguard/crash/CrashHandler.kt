package com.mibezo.releasesafetyguard.crash

/**
 * Interface for crash handlers.
 * 
 * Platform-specific implementations:
 * - Android: Uses Thread.UncaughtExceptionHandler
 */
interface CrashHandler {
    
    /**
     * Install crash handler to catch uncaught exceptions.
     * 
     * @param callback Called when crash is detected
     */
    fun install(callback: (CrashInfo) -> Unit)
    
    /**
     * Uninstall crash handler and restore previous handler.
     */
    fun uninstall()
    
    /**
     * Check if handler is currently installed.
     */
    fun isInstalled(): Boolean
}
