package com.mibezo.releasesafetyguard.thermal

/**
 * Monitor device thermal conditions
 * 
 * On Android: Uses PowerManager thermal status API (API 29+)
 */
interface ThermalMonitor {
    /**
     * Get current thermal status of the device
     */
    fun getCurrentStatus(): ThermalStatus
    
    /**
     * Start monitoring thermal changes
     * 
     * @param callback Called when thermal status changes
     */
    fun startMonitoring(callback: (ThermalStatus) -> Unit)
    
    /**
     * Stop monitoring thermal changes
     */
    fun stopMonitoring()
}
