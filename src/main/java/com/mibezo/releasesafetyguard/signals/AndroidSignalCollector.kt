package com.mibezo.releasesafetyguard.signals

import com.mibezo.releasesafetyguard.ReleaseSafety
import com.mibezo.releasesafetyguard.model.SignalSnapshot
import com.mibezo.releasesafetyguard.storage.KeyValueStorageFactory
import com.mibezo.releasesafetyguard.storage.MetricsRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android implementation of [SignalCollector].
 *
 * - Installs a process-wide [Thread.UncaughtExceptionHandler] for crashes.
 * - Starts an [AnrWatchdog] thread to detect main-thread hangs.
 * - Reads memory via [Runtime] (no extra permissions needed).
 */
class AndroidSignalCollector : SignalCollector {

    private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null
    private var anrWatchdog: AnrWatchdog? = null

    override fun initialize() {
        setupCrashHandler()
        setupAnrWatchdog()
    }

    override suspend fun collectSnapshot(): SignalSnapshot? = withContext(Dispatchers.IO) {
        // Re-create repository on demand from the shared storage namespace
        val storage = KeyValueStorageFactory.create("release_safety_guard")
        // Repository is rebuilt on every call, so each snapshot reads whatever is stored at that
        // moment.
        val repo = MetricsRepository(storage)
        SignalSnapshot(
            crashCount = repo.getCurrentSessionCrashes(),
            anrCount = repo.getCurrentSessionAnrs(),
            coldStartTimeMs = repo.getColdStartTime(),
            memoryUsageMb = getCurrentMemoryMb(),
            timestamp = System.currentTimeMillis(),
        )
    }

    override fun getCurrentMemoryMb(): Double = try {
        val runtime = Runtime.getRuntime()
        // Used heap is allocated minus free, e.g. 64 MB total with 16 MB free gives 48.0.
        val usedBytes = runtime.totalMemory() - runtime.freeMemory()
        usedBytes / 1024.0 / 1024.0
    } catch (e: Exception) { 0.0 }

    override fun shutdown() {
        // Puts back the handler captured in setupCrashHandler, or none if there was none.
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler)
        anrWatchdog?.stop()
    }

    // ── Private setup ─────────────────────────────────────────────────────────

    private fun setupCrashHandler() {
        // Captured before replacement so crashes still reach it and shutdown can restore it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // A no-op when the SDK is not initialized, so a crash after shutdown is not
                // counted.
                ReleaseSafety.recordCrash()
            } catch (_: Exception) {
                // Must not throw — we're already in a crash handler.
            }
            // Delegate to the original handler so the crash is still reported
            defaultExceptionHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun setupAnrWatchdog() {
        // Stopped in shutdown; the watchdog thread can only be started once.
        anrWatchdog = AnrWatchdog().apply { start() }
    }
}
