package com.mibezo.releasesafetyguard.signals

import android.os.Handler
import android.os.Looper

import com.mibezo.releasesafetyguard.ReleaseSafety

/**
 * Simple ANR (Application Not Responding) watchdog.
 *
 * Posts a message to the main thread's handler and waits for it to be
 * processed. If the main thread does not respond within [ANR_TIMEOUT_MS],
 * an ANR is recorded via [ReleaseSafety.recordAnr]. Checks repeat every
 * [CHECK_INTERVAL_MS] after each wait.
 */
internal class AnrWatchdog {

    companion object {
        private const val ANR_TIMEOUT_MS = 5_000L
        private const val CHECK_INTERVAL_MS = 2_000L
    }

    /**
     * Bound to the main looper, so posted blocks run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private val thread = Thread {
        while (running) {
            try {
                // Each check always waits the full timeout, so one cycle takes about 5,000 + 2,000
                // = 7,000 ms.
                checkForAnr()
                Thread.sleep(CHECK_INTERVAL_MS)
            } catch (_: InterruptedException) {
                // stop() interrupts a sleep, which ends the loop.
                break
            } catch (_: Exception) {
                // Never crash the watchdog itself
            }
        }
    }.apply {
        name = "ReleaseSafety-ANR-Watchdog"
        // Daemon, so the watchdog never keeps the process alive.
        isDaemon = true
    }

    fun start() {
        running = true
        // Thread.start can run only once; start after stop throws.
        thread.start()
    }

    fun stop() {
        running = false
        thread.interrupt()
    }

    private fun checkForAnr() {
        var responded = false

        // Signal the main thread — it will set `responded = true` when it gets there
        handler.post { responded = true }

        // Give the main thread ANR_TIMEOUT_MS to respond
        Thread.sleep(ANR_TIMEOUT_MS)

        if (!responded) {
            ReleaseSafety.recordAnr()
        }
    }
}
