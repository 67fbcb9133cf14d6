/*
 * Tests four SDK components under Robolectric, each built through its create function: the crash
 * handler, the thermal monitor, the freeze tracker and the frame-rate tracker. The crash test puts
 * a recording handler in place first, so it can check that crashes are passed on and that
 * uninstall restores that exact handler. tearDown restores the default handler and clears
 * PlatformContext so that neither carries into the next test. The freeze and frame tests depend on
 * whether this thread runs the main looper while it waits.
 */
package com.mibezo.releasesafetyguard

import android.app.Application
import android.os.Looper
import android.os.PowerManager

import com.mibezo.releasesafetyguard.crash.CrashInfo
import com.mibezo.releasesafetyguard.crash.createCrashHandler
import com.mibezo.releasesafetyguard.performance.FreezeEvent
import com.mibezo.releasesafetyguard.performance.PerformanceMetric
import com.mibezo.releasesafetyguard.performance.createFreezeTracker
import com.mibezo.releasesafetyguard.performance.createPerformanceTracker
import com.mibezo.releasesafetyguard.thermal.ThermalStatus
import com.mibezo.releasesafetyguard.thermal.createThermalMonitor

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the instance is built; JUnit builds a new instance for each test method, so
     * this is the handler in place before each test.
     */
    private val originalHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler)
        PlatformContext.clear()
    }

    @Test
    fun crashHandlerReportsCrashInfoAndPassesItOn() {
        val passedOn = CopyOnWriteArrayList<Throwable>()
        // Stands in as the app's earlier handler and records every throwable the SDK handler
        // passes on to it.
        val previous = Thread.UncaughtExceptionHandler { _, e -> passedOn += e }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        val reported = CopyOnWriteArrayList<CrashInfo>()
        val secondCallback = CopyOnWriteArrayList<CrashInfo>()
        val handler = createCrashHandler()
        handler.install { reported += it }
        // A second install on the same handler must not register its callback: the assertions
        // below expect only the first callback to see the crash.
        handler.install { secondCallback += it }

        val crash = IllegalArgumentException("bad input")
        // The uncaught handler runs on the dying thread before it ends, so join returns only after
        // the crash has been reported.
        Thread({ throw crash }, "worker").apply { start(); join() }

        val info = reported.single()
        assertEquals("java.lang.IllegalArgumentException", info.exception)
        assertEquals("bad input", info.message)
        assertEquals("worker", info.threadName)
        // The stack trace text includes the throwable's own "class: message" line.
        assertTrue(info.stackTrace.contains("IllegalArgumentException: bad input"))
        assertTrue(secondCallback.isEmpty())
        // The crash is passed on exactly once, and it is the same instance.
        assertEquals(listOf(crash), passedOn)

        handler.uninstall()
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun thermalMonitorMapsLevelsAndReportsChangesUntilStopped() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        val monitor = createThermalMonitor()
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        // No PlatformContext is set yet, so the monitor answers LOW even though the platform
        // reports CRITICAL.
        assertEquals(ThermalStatus.LOW, monitor.getCurrentStatus())

        PlatformContext.set(app)
        // Seven platform levels fold into three: NONE and LIGHT to LOW, MODERATE and SEVERE to
        // MODERATE, and the rest to CRITICAL.
        val levels = mapOf(
            PowerManager.THERMAL_STATUS_NONE to ThermalStatus.LOW,
            PowerManager.THERMAL_STATUS_LIGHT to ThermalStatus.LOW,
            PowerManager.THERMAL_STATUS_MODERATE to ThermalStatus.MODERATE,
            PowerManager.THERMAL_STATUS_SEVERE to ThermalStatus.MODERATE,
            PowerManager.THERMAL_STATUS_CRITICAL to ThermalStatus.CRITICAL,
            PowerManager.THERMAL_STATUS_EMERGENCY to ThermalStatus.CRITICAL,
            PowerManager.THERMAL_STATUS_SHUTDOWN to ThermalStatus.CRITICAL,
        )
        for ((level, expected) in levels) {
            power.setCurrentThermalStatus(level)
            assertEquals(expected, monitor.getCurrentStatus())
        }

        val changes = CopyOnWriteArrayList<ThermalStatus>()
        monitor.startMonitoring { changes += it }
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        shadowOf(Looper.getMainLooper()).idle()
        // The change is reported only once the main looper has run, and only the new level is
        // delivered.
        assertEquals(listOf(ThermalStatus.MODERATE), changes)

        monitor.stopMonitoring()
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        shadowOf(Looper.getMainLooper()).idle()
        // After stopMonitoring, further level changes are no longer delivered.
        assertEquals(listOf(ThermalStatus.MODERATE), changes)
    }

    @Test
    fun freezeTrackerReportsABlockedMainThreadOnly() {
        val tracker = createFreezeTracker()
        val freezes = CopyOnWriteArrayList<FreezeEvent>()
        tracker.startMonitoring(200) { freezes += it }
        try {
            // For 1.5 s waitFor keeps running the main looper, so a 200 ms freeze threshold is
            // never crossed.
            val runUntil = System.currentTimeMillis() + 1_500
            waitFor { System.currentTimeMillis() >= runUntil }
            assertTrue(freezes.isEmpty())

            // The main looper is not run while this thread sleeps.
            waitFor(3_000, runMainLooper = false) { freezes.isNotEmpty() }
            val freeze = freezes.first()
            assertTrue(freeze.durationMs >= 200)
            // The captured trace belongs to the blocked main thread, which here is the thread
            // running this test method.
            assertTrue(freeze.stackTrace!!.contains("freezeTrackerReportsABlockedMainThreadOnly"))
        } finally {
            tracker.stopMonitoring()
        }
    }

    @Test
    fun frameRateTrackerReportsAboutEverySecondWhileFramesAreDrawn() {
        val tracker = createPerformanceTracker()
        // Nothing is reported before monitoring starts.
        assertNull(tracker.getCurrentMetrics())
        val metrics = CopyOnWriteArrayList<PerformanceMetric>()
        val started = System.currentTimeMillis()
        tracker.startMonitoring { metrics += it }

        // Runs main-looper tasks one at a time so that frames are drawn, for at most 3 s.
        while (metrics.isEmpty() && System.currentTimeMillis() - started < 3_000) {
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        val metric = metrics.first()
        // The first report comes at least one second after monitoring began.
        assertTrue(metric.timestamp - started >= 1_000)
        assertTrue(metric.fps > 0.0)
        assertNotNull(tracker.getCurrentMetrics())

        tracker.stopMonitoring()
        // Stopping clears the last metrics back to null.
        assertNull(tracker.getCurrentMetrics())
    }
}
