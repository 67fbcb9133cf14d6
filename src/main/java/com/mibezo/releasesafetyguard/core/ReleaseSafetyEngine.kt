/*
 * Tracks a release's health by recording sessions, crashes, ANRs and cold starts in persistent
 * storage and turning them into a safety score. The host calls initialize first; the session,
 * record and score methods do nothing, or throw in the score case, until it has run. Each session
 * end runs in the background: it folds that session's counts and timings into running averages for
 * the current app version, saves them, then scores them against a baseline. The score is built
 * from those stored metrics and the previous version's metrics, and is cached for one minute.
 * Guardrail results are only logged.
 */
package com.mibezo.releasesafetyguard.core

import com.mibezo.releasesafetyguard.baseline.BaselineEngine
import com.mibezo.releasesafetyguard.config.ReleaseSafetyConfig
import com.mibezo.releasesafetyguard.guardrail.DefaultGuardrailLogger
import com.mibezo.releasesafetyguard.guardrail.GuardrailEvaluator
import com.mibezo.releasesafetyguard.model.ReleaseSafetyScore
import com.mibezo.releasesafetyguard.model.VersionMetrics
import com.mibezo.releasesafetyguard.scoring.ScoringEngine
import com.mibezo.releasesafetyguard.signals.SignalCollector
import com.mibezo.releasesafetyguard.signals.SignalCollectorFactory
import com.mibezo.releasesafetyguard.storage.KeyValueStorage
import com.mibezo.releasesafetyguard.storage.KeyValueStorageFactory
import com.mibezo.releasesafetyguard.storage.MetricsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Main engine for the ReleaseSafetyGuard SDK.
 * Orchestrates signal collection, scoring, and guardrail evaluation.
 */
class ReleaseSafetyEngine(private val config: ReleaseSafetyConfig) {

    /**
     * The SupervisorJob keeps a failed session task from cancelling the others. Each launched
     * block also catches its own exceptions so that they are only logged.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * All counters, session timestamps and per-version metrics live in this one named store, so
     * they outlast the engine instance.
     */
    private val storage: KeyValueStorage = KeyValueStorageFactory.create("release_safety_guard")
    private val repository = MetricsRepository(storage)
    private val signalCollector: SignalCollector = SignalCollectorFactory.create()
    private val baselineEngine = BaselineEngine()
    /**
     * The scoring engine and the guardrail evaluator get the same thresholds, so the score and the
     * violation checks use the same limits.
     */
    private val scoringEngine = ScoringEngine(config.guardrailThresholds)
    private val guardrailEvaluator = GuardrailEvaluator(
        config.guardrailThresholds,
        DefaultGuardrailLogger(config.enableLogging)
    )

    /**
     * Guards every public entry point. It is set only after the collector has initialized and is
     * cleared by shutdown.
     */
    private var isInitialized = false
    /**
     * Last computed score. getCurrentScore returns it while it is under a minute old, and
     * recordCrash and recordAnr clear it so the next call recalculates.
     */
    private var cachedScore: ReleaseSafetyScore? = null
    /**
     * Holds the last start time in memory. onSessionEnd reads the start from the repository
     * instead.
     */
    private var currentSessionStart: Long = 0L

    /**
     * Initializes the engine and its signal collector.
     */
    fun initialize() {
        // Repeated calls are ignored, so the collector is initialized at most once per initialized
        // period.
        if (isInitialized) {
            log("Already initialized")
            return
        }

        log("Initializing ReleaseSafetyGuard v${config.appVersion}")
        signalCollector.initialize()
        isInitialized = true
        log("Initialization complete")
    }

    /**
     * Records the start of a new session.
     */
    fun onSessionStart() {
        if (!isInitialized) {
            log("SDK not initialized, call initialize() first")
            return
        }

        // The start is written to the repository so onSessionEnd can pair with it; a second start
        // before an end overwrites the first.
        currentSessionStart = currentTimeMillis()
        repository.recordSessionStart(currentSessionStart)
        log("Session started at $currentSessionStart")

        // Collect and update metrics
        scope.launch {
            try {
                collectAndUpdateMetrics()
            } catch (e: Exception) {
                log("Error during session start: ${e.message}")
            }
        }
    }

    /**
     * Records the end of the current session.
     */
    fun onSessionEnd() {
        if (!isInitialized) {
            log("SDK not initialized")
            return
        }

        // The start is read back from the repository rather than the field, so a start saved
        // through the repository is used.
        val sessionStart = repository.getSessionStart()
        // Zero means no session start was recorded since the last session end.
        if (sessionStart == 0L) {
            log("No active session")
            return
        }
        // Clearing the start before the background work begins means a second onSessionEnd call
        // returns early instead of counting the session twice.
        repository.clearSessionStart()

        // For example, a start at 1_000 and an end at 61_000 give a 60_000 ms session.
        val sessionDuration = currentTimeMillis() - sessionStart
        log("Session ended, duration: ${sessionDuration}ms")

        // Finalize metrics
        scope.launch {
            try {
                finalizeSession(sessionDuration)
            } catch (e: Exception) {
                log("Error during session end: ${e.message}")
            }
        }
    }

    /**
     * Calculates and returns the current release safety score.
     */
    suspend fun getCurrentScore(): ReleaseSafetyScore {
        // Unlike the record methods, which return silently, this throws, so callers must
        // initialize first.
        if (!isInitialized) {
            throw IllegalStateException("SDK not initialized")
        }

        // Use cached score if recent
        cachedScore?.let { score ->
            if (currentTimeMillis() - score.timestamp < 60_000L) { // 1 minute cache
                // A score with timestamp T is reused for calls before T + 60_000 ms; at exactly
                // 60_000 ms it is recalculated.
                return score
            }
        }

        val score = calculateScore()
        cachedScore = score
        return score
    }

    /**
     * Gets the current score synchronously.
     */
    fun getCurrentScoreBlocking(): ReleaseSafetyScore {
        // Blocks the calling thread until the score is ready, including any repository load and
        // scoring.
        return runBlocking {
            getCurrentScore()
        }
    }

    /**
     * Records a crash occurrence.
     */
    fun recordCrash() {
        // Crash and ANR counts go to repository counters. finalizeSession reads them as the
        // current session's totals.
        if (!isInitialized) return
        repository.incrementCrashCount()
        log("Crash recorded")
        cachedScore = null
    }

    /**
     * Records an ANR occurrence.
     */
    fun recordAnr() {
        if (!isInitialized) return
        repository.incrementAnrCount()
        log("ANR recorded")
        cachedScore = null
    }

    /**
     * Records cold start time.
     */
    fun recordColdStart(timeMs: Long) {
        // The cold start time is stored for finalizeSession to read. The cached score is not
        // cleared here.
        if (!isInitialized) return
        repository.recordColdStartTime(timeMs)
        log("Cold start recorded: ${timeMs}ms")
    }

    /**
     * Logs a named app event.
     */
    fun trackEvent(eventName: String) {
        if (!isInitialized) return
        log("Event tracked: $eventName")
    }

    /**
     * Shuts down the engine and releases resources.
     */
    fun shutdown() {
        // The scope is cancelled, so queued session tasks stop and the scope cannot launch new
        // work.
        if (!isInitialized) return

        log("Shutting down")
        signalCollector.shutdown()
        scope.cancel()
        isInitialized = false
    }

    private suspend fun collectAndUpdateMetrics() {
        withContext(Dispatchers.Default) {
            // The snapshot is only logged; nothing from it is stored.
            val snapshot = signalCollector.collectSnapshot()
            log("Collected snapshot: $snapshot")
        }
    }

    private suspend fun finalizeSession(sessionDuration: Long) {
        withContext(Dispatchers.Default) {
            // Get current metrics
            val memoryMb = signalCollector.getCurrentMemoryMb()
            // Session counters and the cold start time are read from the repository, where the
            // record methods put them.
            val sessionCrashes = repository.getCurrentSessionCrashes()
            val sessionAnrs = repository.getCurrentSessionAnrs()
            val coldStartMs = repository.getColdStartTime()

            // Load or create version metrics
            val currentMetrics = repository.loadVersionMetrics(config.appVersion)
                ?: VersionMetrics(config.appVersion)

            // Update metrics with session data
            val updatedMetrics = updateMetricsWithSession(
                current = currentMetrics,
                sessionCrashes = sessionCrashes,
                sessionAnrs = sessionAnrs,
                coldStartMs = coldStartMs,
                memoryMb = memoryMb,
                sessionDurationMs = sessionDuration
            )

            // Save updated metrics
            repository.saveVersionMetrics(updatedMetrics)
            log("Session finalized: $updatedMetrics")

            // Calculate score and check guardrails
            val score = calculateScore()
            // The guardrail result only produces a log line; it does not change the saved metrics
            // or the cache.
            val guardrailResult = guardrailEvaluator.evaluate(score, updatedMetrics)

            if (guardrailResult.hasViolations) {
                log("Guardrail violations detected: ${guardrailResult.suggestedAction}")
            }
        }
    }

    private suspend fun calculateScore(): ReleaseSafetyScore {
        return withContext(Dispatchers.Default) {
            val currentMetrics = repository.loadVersionMetrics(config.appVersion)

            // With no stored metrics or zero sessions, the score is a healthy 100 with no
            // contributors, so a new version starts out safe.
            if (currentMetrics == null || currentMetrics.totalSessions == 0) {
                // Return default healthy score if no data
                return@withContext ReleaseSafetyScore(
                    score = 100,
                    contributors = emptyList(),
                    timestamp = currentTimeMillis()
                )
            }

            // Load baseline
            val previousVersion = repository.getPreviousVersion()
            // The previous version is used as a baseline only when it differs from the current
            // one. Otherwise the baseline engine gets null.
            val previousMetrics = if (previousVersion != null && previousVersion != config.appVersion) {
                repository.loadVersionMetrics(previousVersion)
            } else {
                null
            }

            // The window size comes from the config. The baseline engine combines it with the
            // current and previous metrics.
            val baseline = baselineEngine.calculateBaseline(
                currentMetrics = currentMetrics,
                previousMetrics = previousMetrics,
                windowSize = config.baselineWindowSize
            )

            // Calculate score
            scoringEngine.calculateScore(
                currentMetrics = currentMetrics,
                baseline = baseline,
                timestamp = currentTimeMillis()
            )
        }
    }

    /**
     * Adds one session to the running totals and running means. A new VersionMetrics is built with
     * a fresh lastUpdated time.
     */
    private fun updateMetricsWithSession(
        current: VersionMetrics,
        sessionCrashes: Int,
        sessionAnrs: Int,
        coldStartMs: Long,
        memoryMb: Double,
        sessionDurationMs: Long
    ): VersionMetrics {
        val newTotalSessions = current.totalSessions + 1
        val newTotalCrashes = current.totalCrashes + sessionCrashes
        val newTotalAnrs = current.totalAnrs + sessionAnrs

        // Update average cold start
        val newAvgColdStart = if (coldStartMs > 0) {
            // If no average exists yet, the first cold start becomes the average. Otherwise it is
            // a running mean over sessions: an average of 400 over 3 sessions plus 600 gives (1200
            // + 600) / 4 = 450.
            if (current.avgColdStartMs == 0.0) {
                coldStartMs.toDouble()
            } else {
                (current.avgColdStartMs * current.totalSessions + coldStartMs) / newTotalSessions
            }
        } else {
            // A cold start of zero or less leaves the average unchanged.
            current.avgColdStartMs
        }

        // Update average memory
        val newAvgMemory = if (memoryMb > 0.0) {
            (current.avgMemoryMb * current.totalSessions + memoryMb) / newTotalSessions
        } else {
            // Memory of zero or less is skipped. Positive values use the running mean: 100 over 1
            // session plus 200 gives (100 + 200) / 2 = 150.
            current.avgMemoryMb
        }

        // Update average session duration
        val newAvgDuration = (current.avgSessionDurationMs * current.totalSessions + sessionDurationMs) / newTotalSessions

        // Session duration always enters its running mean, because every finalized session counts
        // toward newTotalSessions.
        return VersionMetrics(
            appVersion = current.appVersion,
            totalSessions = newTotalSessions,
            totalCrashes = newTotalCrashes,
            totalAnrs = newTotalAnrs,
            avgColdStartMs = newAvgColdStart,
            avgMemoryMb = newAvgMemory,
            avgSessionDurationMs = newAvgDuration,
            lastUpdated = currentTimeMillis()
        )
    }

    private fun log(message: String) {
        // Messages go to standard output only when logging is enabled in the config.
        if (config.enableLogging) {
            println("ReleaseSafetyGuard: $message")
        }
    }
}
