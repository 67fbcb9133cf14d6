package com.mibezo.releasesafetyguard

import com.mibezo.releasesafetyguard.config.ReleaseSafetyConfig
import com.mibezo.releasesafetyguard.core.ReleaseSafetyEngine
import com.mibezo.releasesafetyguard.model.ReleaseSafetyScore

/**
 * Main entry point for Android.
 *
 * ### Usage
 * ```kotlin
 * // Session lifecycle
 * override fun onCreate() {
 *     super.onCreate()
 *     ReleaseSafety.initialize(this, config)
 *     ReleaseSafety.onSessionStart()
 * }
 *
 * override fun onDestroy() {
 *     ReleaseSafety.onSessionEnd()
 *     super.onDestroy()
 * }
 * ```
 */
object ReleaseSafety {

    private var engine: ReleaseSafetyEngine? = null

    val isInitialized: Boolean get() = engine != null

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Initialise the SDK with a platform context and [config].
     * Calls after the first successful one are ignored.
     */
    fun initialize(context: Any?, config: ReleaseSafetyConfig) {
        // Checked before anything else, so a second call also leaves the existing platform context
        // untouched.
        if (engine != null) return      // idempotent
        PlatformContext.set(context)
        val e = ReleaseSafetyEngine(config)
        e.initialize()
        // Assigned only after the engine's own initialize returns, so if that throws the SDK stays
        // uninitialized and a later call can try again.
        engine = e
    }

    fun initialize(config: ReleaseSafetyConfig) {
        initialize(null, config)
    }

    /**
     * Signal the start of a user session.
     */
    fun onSessionStart() = ensureInitialized().onSessionStart()

    /**
     * Signal the end of a user session.
     */
    fun onSessionEnd() = ensureInitialized().onSessionEnd()

    /**
     * Shut down the engine and clear the platform context.
     */
    fun shutdown() {
        // Safe to call when never initialized; clearing the engine lets a later initialize build a
        // fresh one.
        engine?.shutdown()
        engine = null
        PlatformContext.clear()
    }

    // ── Querying ──────────────────────────────────────────────────────────────

    fun currentScore(): ReleaseSafetyScore =
        ensureInitialized().getCurrentScoreBlocking()

    /**
     * Same as currentScore, so it also blocks and throws before initialization.
     */
    fun computeScore(): ReleaseSafetyScore = currentScore()

    // ── Signal recording (public API) ─────────────────────────────────────────

    fun trackSession() {
        // Goes through ensureInitialized, so unlike trackCrash this throws before initialize.
        onSessionStart()
    }

    /**
     * Goes through recordCrash, so this is a no-op before initialize; only a crash count is
     * recorded.
     */
    fun trackCrash(throwable: Throwable) {
        recordCrash()
    }

    /**
     * Log a named app event, if the SDK is initialized and logging is enabled.
     */
    fun trackEvent(eventName: String) { engine?.trackEvent(eventName) }

    /**
     * Record the cold-start time in milliseconds.
     */
    fun recordColdStart(timeMs: Long) { engine?.recordColdStart(timeMs) }

    /**
     * Record a crash signal, if the SDK is initialized.
     */
    internal fun recordCrash() { engine?.recordCrash() }

    /**
     * Record an ANR signal, if the SDK is initialized.
     * Called by `AnrWatchdog` from its background thread.
     */
    internal fun recordAnr() { engine?.recordAnr() }

    // ── Private ───────────────────────────────────────────────────────────────

    private fun ensureInitialized(): ReleaseSafetyEngine = engine
        ?: throw IllegalStateException(
            "ReleaseSafetyGuard not initialized. Call ReleaseSafety.initialize() first."
        )
}
