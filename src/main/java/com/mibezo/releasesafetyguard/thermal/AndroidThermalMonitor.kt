/*
 * Reads the device's thermal state through PowerManager on API 29 and later and folds Android's
 * thermal levels into the three ThermalStatus values. getCurrentStatus polls once. startMonitoring
 * registers a listener that maps each change and passes it to the given callback, and
 * stopMonitoring unregisters that listener and clears both fields. When PlatformContext.get()
 * yields no Context, or the API level is below Q, polling reports LOW and monitoring registers
 * nothing.
 */
package com.mibezo.releasesafetyguard.thermal

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.mibezo.releasesafetyguard.PlatformContext

/**
 * Android implementation using PowerManager thermal status API
 */
class AndroidThermalMonitor : ThermalMonitor {
    private var callback: ((ThermalStatus) -> Unit)? = null
    private var thermalStatusListener: PowerManager.OnThermalStatusChangedListener? = null

    override fun getCurrentStatus(): ThermalStatus {
        val context = PlatformContext.get() as? Context ?: return ThermalStatus.LOW
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val androidStatus = powerManager.currentThermalStatus
            return mapAndroidThermalStatus(androidStatus)
        }
        return ThermalStatus.LOW
    }

    override fun startMonitoring(callback: (ThermalStatus) -> Unit) {
        // The callback is stored before the Context and API checks, so it is kept even when no
        // listener gets registered, and then it is never invoked.
        this.callback = callback
        val context = PlatformContext.get() as? Context ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            thermalStatusListener = PowerManager.OnThermalStatusChangedListener { status ->
                callback(mapAndroidThermalStatus(status))
            }
            powerManager.addThermalStatusListener(thermalStatusListener!!)
        }
    }

    override fun stopMonitoring() {
        val context = PlatformContext.get() as? Context ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalStatusListener?.let {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                powerManager.removeThermalStatusListener(it)
            }
        }
        // Both fields are cleared on every API level, so a later startMonitoring begins from an
        // empty state.
        thermalStatusListener = null
        callback = null
    }

    /**
     * Android's SEVERE still maps to MODERATE, and only CRITICAL and above report CRITICAL. Any
     * value not listed falls back to LOW.
     */
    private fun mapAndroidThermalStatus(androidStatus: Int): ThermalStatus {
        return when (androidStatus) {
            PowerManager.THERMAL_STATUS_NONE,
            PowerManager.THERMAL_STATUS_LIGHT -> ThermalStatus.LOW
            PowerManager.THERMAL_STATUS_MODERATE,
            PowerManager.THERMAL_STATUS_SEVERE -> ThermalStatus.MODERATE
            PowerManager.THERMAL_STATUS_CRITICAL,
            PowerManager.THERMAL_STATUS_EMERGENCY,
            PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalStatus.CRITICAL
            else -> ThermalStatus.LOW
        }
    }
}

/**
 * Android factory for ThermalMonitor. Each call returns a new, separate monitor.
 */
fun createThermalMonitor(): ThermalMonitor = AndroidThermalMonitor()
