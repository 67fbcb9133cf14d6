/*
 * Contract for frame-rate monitoring: start with a listener, stop, and poll current metrics, which
 * may be null.
 */
package com.mibezo.releasesafetyguard.performance

interface PerformanceTracker {
    /**
     * 开始监控性能指标
     * @param callback 性能数据回调（每秒上报一次）
     */
    fun startMonitoring(callback: (PerformanceMetric) -> Unit)

    /**
     * 停止监控
     */
    fun stopMonitoring()

    /**
     * 获取当前性能指标
     */
    fun getCurrentMetrics(): PerformanceMetric?
}
