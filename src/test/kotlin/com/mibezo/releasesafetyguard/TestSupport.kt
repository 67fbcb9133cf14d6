package com.mibezo.releasesafetyguard

import android.os.Looper

import com.mibezo.releasesafetyguard.storage.KeyValueStorageFactory
import com.mibezo.releasesafetyguard.storage.MetricsRepository

import org.robolectric.Shadows.shadowOf

import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Waits, bounded, for work on other threads. By default it runs the main looper meanwhile so that
 * the ANR watchdog sees a responsive main thread; with [runMainLooper] false the main thread stays
 * unresponsive.
 */
fun waitFor(timeoutMs: Long = 5_000, runMainLooper: Boolean = true, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        if (runMainLooper) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * The SDK's stored metrics, read through the same store name as the engine.
 */
fun repository() = MetricsRepository(KeyValueStorageFactory.create("release_safety_guard"))

/**
 * Ends a session through [end] and waits until its metrics are saved: last_updated follows the
 * other figures, and the last version is written last.
 */
fun endSessionAndWait(version: String, sessions: Int, end: () -> Unit) {
    Thread.sleep(2)
    val ended = System.currentTimeMillis()
    end()
    val repository = repository()
    waitFor {
        val metrics = repository.loadVersionMetrics(version)
        metrics != null && metrics.totalSessions == sessions && metrics.lastUpdated >= ended &&
            repository.getLastVersion() == version
    }
}

/**
 * Captures standard output, where the SDK logs, until closed.
 */
class CapturedOutput : AutoCloseable {
    private val buffer = ByteArrayOutputStream()
    private val original = System.out

    init {
        System.setOut(PrintStream(buffer, true))
    }

    val text: String get() = buffer.toString()

    override fun close() {
        System.setOut(original)
    }
}
