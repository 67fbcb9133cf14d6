/*
 * Detects main-thread freezes by posting an empty task to the main looper from a background
 * coroutine and checking, after the threshold plus 100 ms, whether that task has run. If it has
 * not, the tracker reports the elapsed time and the main thread's stack. startMonitoring launches
 * this loop only once, guarded by the shared atomic flag, and stopMonitoring clears the flag and
 * cancels the job.
 */
package com.mibezo.releasesafetyguard.performance

import android.os.Handler
import android.os.Looper

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AndroidFreezeTracker : FreezeTracker {

    private val monitoring = AtomicBoolean(false)
    private var monitoringJob: Job? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun startMonitoring(thresholdMs: Long, callback: (FreezeEvent) -> Unit) {
        // getAndSet makes a second start a no-op while monitoring, so the first threshold and
        // callback stay in effect.
        if (monitoring.getAndSet(true)) return

        monitoringJob = CoroutineScope(Dispatchers.Default).launch {
            while (isActive && monitoring.get()) {
                val startTime = System.currentTimeMillis()
                val responded = AtomicBoolean(false)

                handler.post {
                    responded.set(true)
                }

                // For example, a threshold of 5000 waits 5100 ms before checking.
                delay(thresholdMs + 100) // 多给100ms容错

                if (!responded.get()) {
                    // Measured from just before the post, so this is at least the wait time, not
                    // the true length of the freeze.
                    val freezeDuration = System.currentTimeMillis() - startTime

                    // 获取主线程堆栈
                    val stackTrace = Looper.getMainLooper().thread.stackTrace
                        .joinToString("\n") { it.toString() }

                    // Runs on a Dispatchers.Default thread, not the main thread.
                    callback(FreezeEvent(
                        durationMs = freezeDuration,
                        timestamp = System.currentTimeMillis(),
                        stackTrace = stackTrace
                    ))
                }

                // With the extra second, each probe cycle takes about threshold + 1100 ms.
                delay(1000) // 每秒检测一次
            }
        }
    }

    override fun stopMonitoring() {
        monitoring.set(false)
        monitoringJob?.cancel()
        monitoringJob = null
    }

    override fun isMonitoring(): Boolean = monitoring.get()
}

/**
 * Android factory for FreezeTracker; each call returns a new, independent tracker.
 */
fun createFreezeTracker(): FreezeTracker = AndroidFreezeTracker()
