package com.mibezo.releasesafetyguard.performance

/**
 * The Android implementation waits threshold plus 100 ms before declaring a freeze.
 */
interface FreezeTracker {
    /**
     * 开始监控卡顿
     * @param thresholdMs 卡顿阈值（毫秒）
     * @param callback 卡顿回调
     */
    fun startMonitoring(
        thresholdMs: Long = 5000,
        callback: (FreezeEvent) -> Unit
    )

    /**
     * 停止监控
     */
    fun stopMonitoring()

    /**
     * 是否正在监控
     */
    fun isMonitoring(): Boolean
}
