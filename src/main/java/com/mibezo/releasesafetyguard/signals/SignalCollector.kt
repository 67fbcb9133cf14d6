package com.mibezo.releasesafetyguard.signals

import com.mibezo.releasesafetyguard.model.SignalSnapshot

/**
 * Collects runtime stability signals for the engine.
 */
interface SignalCollector {
    fun initialize()
    suspend fun collectSnapshot(): SignalSnapshot?
    fun getCurrentMemoryMb(): Double
    fun shutdown()
}
