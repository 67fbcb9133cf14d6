package com.mibezo.releasesafetyguard.thermal

/**
 * Represents the device thermal state
 */
enum class ThermalStatus {
    /**
     * Device temperature is normal
     */
    LOW,
    
    /**
     * Device is getting warm
     */
    MODERATE,
    
    /**
     * Device is critically hot
     */
    CRITICAL
}
