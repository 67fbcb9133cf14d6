package com.mibezo.releasesafetyguard

import android.os.Looper

import org.robolectric.Shadows.shadowOf

import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Waits, bounded, for work on other threads, running the main looper meanwhile so that the ANR
 * watchdog sees a responsive main thread.
 */
fun waitFor(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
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
