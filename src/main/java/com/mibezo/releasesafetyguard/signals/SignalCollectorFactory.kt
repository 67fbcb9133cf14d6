package com.mibezo.releasesafetyguard.signals

/**
 * Platform factory for [SignalCollector]; each call returns a new collector.
 */
object SignalCollectorFactory {
    fun create(): SignalCollector = AndroidSignalCollector()
}
