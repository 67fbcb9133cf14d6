/*
 * Drives ReleaseSafety end to end under Robolectric and reads the stored metrics back through
 * repository(). Saving at session end happens in the background, so tests wait through
 * endSessionAndWait or waitFor before they check anything. ReleaseSafety keeps its state between
 * calls, so tearDown shuts it down and restores the default handler saved in saveHandler. The
 * tests cover the initialization rules, per-session aggregation, crash and ANR capture, logging,
 * shutdown followed by re-initialization, and scoring against the previous version.
 */
package com.mibezo.releasesafetyguard

import android.app.Application

import com.mibezo.releasesafetyguard.config.ReleaseSafetyConfig

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ReleaseSafetyTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var originalHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * The default window of 100 sessions keeps any baseline from forming unless a test passes a
     * smaller one.
     */
    private fun config(version: String = "1.0", logging: Boolean = false, window: Int = 100) =
        ReleaseSafetyConfig(appVersion = version, enableLogging = logging, baselineWindowSize = window)

    private fun endSession(version: String, sessions: Int) =
        endSessionAndWait(version, sessions) { ReleaseSafety.onSessionEnd() }

    private fun session(version: String, sessions: Int, crash: Boolean) {
        ReleaseSafety.onSessionStart()
        if (crash) ReleaseSafety.trackCrash(RuntimeException("boom"))
        endSession(version, sessions)
    }

    @Before
    fun saveHandler() {
        originalHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    @After
    fun tearDown() {
        ReleaseSafety.shutdown()
        Thread.setDefaultUncaughtExceptionHandler(originalHandler)
    }

    @Test
    fun initializeNeedsContextAndRunsOnce() {
        // Before initialization, currentScore and onSessionStart throw, while recordColdStart and
        // trackCrash are ignored quietly; the zero checks below show nothing was kept.
        assertThrows(IllegalStateException::class.java) { ReleaseSafety.currentScore() }
        assertThrows(IllegalStateException::class.java) { ReleaseSafety.onSessionStart() }
        ReleaseSafety.recordColdStart(900)
        ReleaseSafety.trackCrash(RuntimeException("ignored"))

        // Initializing without a context throws and leaves the SDK uninitialized.
        assertThrows(IllegalStateException::class.java) { ReleaseSafety.initialize(config()) }
        assertFalse(ReleaseSafety.isInitialized)

        ReleaseSafety.initialize(app, config())
        // A second initialize is ignored, so the first context and version stay in place.
        ReleaseSafety.initialize(Any(), config("2.0"))
        assertTrue(ReleaseSafety.isInitialized)
        assertSame(app, PlatformContext.get())
        assertEquals(0L, repository().getColdStartTime())
        assertEquals(0, repository().getCurrentSessionCrashes())
        assertEquals(100, ReleaseSafety.currentScore().score)
    }

    @Test
    fun sessionsSaveRunningMeansAndLowerTheScore() {
        ReleaseSafety.initialize(app, config())
        ReleaseSafety.onSessionStart()
        ReleaseSafety.trackCrash(IllegalStateException("boom"))
        ReleaseSafety.recordColdStart(1200)
        // Makes the session last at least 30 ms, as the duration check below expects.
        Thread.sleep(30)
        endSession("1.0", 1)

        val first = repository().loadVersionMetrics("1.0")!!
        assertEquals(1, first.totalSessions)
        assertEquals(1, first.totalCrashes)
        assertEquals(0, first.totalAnrs)
        assertEquals(1200.0, first.avgColdStartMs, 0.0)
        assertTrue(first.avgMemoryMb > 0.0)
        assertTrue(first.avgSessionDurationMs >= 30.0)
        // One crash in one session is a crash rate of 1.0, which is past the limit, so the score
        // drops.
        assertTrue(ReleaseSafety.currentScore().score < 100)

        ReleaseSafety.onSessionStart()
        ReleaseSafety.recordColdStart(600)
        endSession("1.0", 2)

        val second = repository().loadVersionMetrics("1.0")!!
        assertEquals(1, second.totalCrashes)
        // Running mean: (1200 + 600) / 2 = 900, and the crash total stays at 1 because the second
        // session had no crash.
        assertEquals(900.0, second.avgColdStartMs, 0.0)
    }

    @Test
    fun uncaughtCrashIsCountedAndPassedOn() {
        val received = CopyOnWriteArrayList<Throwable>()
        // Set before initialize so that the SDK's handler has this one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> received += e }
        ReleaseSafety.initialize(app, config())
        ReleaseSafety.onSessionStart()

        val crash = IllegalStateException("crash")
        Thread { throw crash }.apply { start(); join() }

        assertEquals(1, repository().getCurrentSessionCrashes())
        assertEquals(listOf(crash), received)
    }

    @Test
    fun unresponsiveMainThreadRecordsAnr() {
        ReleaseSafety.initialize(app, config())
        ReleaseSafety.onSessionStart()
        // The main looper is not run while this thread sleeps, so the watchdog's post goes unanswered.
        waitFor(9_000, runMainLooper = false) { repository().getCurrentSessionAnrs() != 0 }
        // The wait only checks for a nonzero count, but exactly one ANR must be recorded.
        assertEquals(1, repository().getCurrentSessionAnrs())
    }

    @Test
    fun crashRateAboveLimitLogsGuardrailViolations() {
        CapturedOutput().use { out ->
            ReleaseSafety.initialize(app, config(logging = true))
            session("1.0", 1, crash = true)
            // The guardrail evaluation runs after the background save, so this waits for its log
            // line.
            waitFor { "Guardrail violations detected" in out.text }

            // A 1/1 crash rate is 100.0%, past the default 5.0% limit.
            assertTrue(out.text.contains("HIGH_CRASH_RATE: Crash rate 100.0% exceeds threshold 5.0%"))
            assertTrue(out.text.contains("Guardrail violations detected: CONSIDER_ROLLBACK"))
        }
    }

    @Test
    fun shutdownStopsWatchdogAndRestoresHandler() {
        val previous = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        val before = Thread.getAllStackTraces().keys
        ReleaseSafety.initialize(app, config())
        // Threads are compared before and after initialize to find the watchdog thread that it
        // started.
        val watchdog = (Thread.getAllStackTraces().keys - before).single { it.name == "ReleaseSafety-ANR-Watchdog" }
        assertNotSame(previous, Thread.getDefaultUncaughtExceptionHandler())

        ReleaseSafety.shutdown()
        watchdog.join(2_000)
        assertFalse(watchdog.isAlive)
        // Shutdown stops the watchdog within 2 s and puts back the exact handler that was
        // replaced.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        assertFalse(ReleaseSafety.isInitialized)

        ReleaseSafety.initialize(app, config("2.0"))
        assertTrue(ReleaseSafety.isInitialized)
        // Re-initializing after shutdown works, and version 2.0, with no sessions yet, scores 100.
        assertEquals(100, ReleaseSafety.currentScore().score)
    }

    @Test
    fun trackEventIsLoggedOnlyWithLogging() {
        CapturedOutput().use { out ->
            ReleaseSafety.trackEvent("before_init")
            ReleaseSafety.initialize(app, config())
            ReleaseSafety.trackEvent("quiet")
            ReleaseSafety.shutdown()
            ReleaseSafety.initialize(app, config(logging = true))
            ReleaseSafety.trackEvent("checkout")

            assertFalse(out.text.contains("before_init"))
            assertFalse(out.text.contains("quiet"))
            assertTrue(out.text.contains("Event tracked: checkout"))
        }
    }

    @Test
    fun newVersionIsScoredAgainstThePreviousOne() {
        // A window of 2 lets version 1.0's two sessions serve as the baseline once version 2.0
        // starts.
        ReleaseSafety.initialize(app, config("1.0", window = 2))
        session("1.0", 1, crash = true)
        session("1.0", 2, crash = false)
        ReleaseSafety.shutdown()

        ReleaseSafety.initialize(app, config("2.0", window = 2))
        session("2.0", 1, crash = true)
        val score = ReleaseSafety.currentScore()

        assertTrue(score.score < 100)
        val crashRate = score.contributors.single { it.name == "crash_rate" }
        assertEquals(1.0, crashRate.currentValue, 0.0)
        // 2.0's rate is 1 crash in 1 session = 1.0; the baseline is 1.0's 1 crash in 2 sessions =
        // 0.5.
        assertEquals(0.5, crashRate.baselineValue!!, 0.0)
    }
}
