@file:JvmName("AndroidThermalMonitorKt")

package com.mibezo.releasesafetyguard.thermal

/**
 * Android actual for the expected factory. Each call returns a new, separate monitor.
 */
actual fun createThermalMonitor(): ThermalMonitor = AndroidThermalMonitor()
