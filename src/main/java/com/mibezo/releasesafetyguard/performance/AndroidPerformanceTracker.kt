/*
 * Counts frames, dropped frames and slow frames by re-registering a Choreographer frame callback
 * on every frame. Once at least a second has passed, it emits a PerformanceMetric and resets the
 * counters. startMonitoring resets all counters and posts the first callback. stopMonitoring
 * removes the callback and drops the listener. getCurrentMetrics reads the counts of the window
 * still in progress.
 */
package com.mibezo.releasesafetyguard.performance

import android.view.Choreographer

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Job

class AndroidPerformanceTracker : PerformanceTracker {

    private val monitoring = AtomicBoolean(false)
    private var monitoringJob: Job? = null
    private var callback: ((PerformanceMetric) -> Unit)? = null

    // 帧率统计
    private var frameCount = 0
    private var droppedFrames = 0
    private var slowFrames = 0
    private var lastFrameTimeNanos = 0L
    /**
     * Nanoseconds per frame at 60 Hz, about 1e9 / 60.
     */
    private val FRAME_INTERVAL_NANOS = 16_666_667L  // 60 FPS
    private val SLOW_FRAME_THRESHOLD_MS = 16L

    /**
     * Wall-clock start of the current reporting window; doFrame and getCurrentMetrics both divide
     * by time elapsed since it.
     */
    private var windowStartTime = System.currentTimeMillis()

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // A callback that arrives after stop returns here without re-posting, which ends the
            // loop.
            if (!monitoring.get()) return

            frameCount++

            if (lastFrameTimeNanos > 0) {
                // Gap between consecutive frame timestamps; the first frame of a session has no
                // predecessor and is only counted.
                val frameDuration = frameTimeNanos - lastFrameTimeNanos
                // Integer division truncates, so 16.9 ms becomes 16 and is not slow; a frame
                // counts as slow from 17 ms.
                val frameDurationMs = frameDuration / 1_000_000

                // 掉帧检测
                if (frameDuration > FRAME_INTERVAL_NANOS * 2) {
                    // Only gaps above two intervals count. For example, 50_000_000 ns / 16_666_667
                    // = 2, and 2 - 1 gives 1 dropped frame.
                    val dropped = (frameDuration / FRAME_INTERVAL_NANOS).toInt() - 1
                    droppedFrames += dropped
                }

                // 慢帧检测
                if (frameDurationMs > SLOW_FRAME_THRESHOLD_MS) {
                    slowFrames++
                }
            }

            lastFrameTimeNanos = frameTimeNanos

            // 每秒输出一次指标
            val currentTime = System.currentTimeMillis()
            if (currentTime - windowStartTime >= 1000) {
                // For example, 58 frames over 1020 ms gives 58 / 1.02 ≈ 56.9 fps.
                val fps = frameCount / ((currentTime - windowStartTime) / 1000.0)
                val metric = PerformanceMetric(
                    fps = fps,
                    droppedFramesCount = droppedFrames,
                    slowFramesCount = slowFrames,
                    timestamp = currentTime
                )

                // Invoked on the thread that runs the Choreographer frame callbacks.
                callback?.invoke(metric)

                // 重置计数器
                frameCount = 0
                droppedFrames = 0
                slowFrames = 0
                windowStartTime = currentTime
            }

            // A frame callback fires only once, so it must be posted again each frame to keep
            // sampling.
            if (monitoring.get()) {
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
    }

    override fun startMonitoring(callback: (PerformanceMetric) -> Unit) {
        // A second start is ignored and does not replace the existing callback.
        if (monitoring.getAndSet(true)) return

        this.callback = callback
        // Cleared so the first frame and window of a new session aren't measured against a previous
        // session's timestamp and counts.
        frameCount = 0
        droppedFrames = 0
        slowFrames = 0
        lastFrameTimeNanos = 0L
        windowStartTime = System.currentTimeMillis()

        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    override fun stopMonitoring() {
        monitoring.set(false)
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        callback = null
    }

    override fun getCurrentMetrics(): PerformanceMetric? {
        // Returns null whenever monitoring is off.
        if (!monitoring.get()) return null

        val currentTime = System.currentTimeMillis()
        val duration = (currentTime - windowStartTime) / 1000.0
        // The duration check avoids dividing by zero right after a window reset.
        val fps = if (duration > 0) frameCount / duration else 0.0

        return PerformanceMetric(
            fps = fps,
            droppedFramesCount = droppedFrames,
            slowFramesCount = slowFrames,
            timestamp = currentTime
        )
    }
}

/**
 * Android factory for PerformanceTracker; each call returns a new tracker.
 */
fun createPerformanceTracker(): PerformanceTracker = AndroidPerformanceTracker()
