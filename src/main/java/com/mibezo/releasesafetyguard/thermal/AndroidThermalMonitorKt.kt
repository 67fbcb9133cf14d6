@file:JvmName("AndroidThermalMonitorKt")

package com.mibezo.releasesafetyguard.thermal

/**
 * Android factory for ThermalMonitor. Each call returns a new, separate monitor.
 */
fun createThermalMonitor(): ThermalMonitor = AndroidThermalMonitor()
