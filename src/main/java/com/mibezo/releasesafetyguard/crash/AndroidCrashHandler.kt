/*
 * Turns an uncaught exception on any thread into a CrashInfo, passes it to the registered
 * callback, then forwards the exception to whatever default handler existed at install time. An
 * atomic flag guards install and uninstall, so repeated calls in the same direction do nothing
 * until the opposite call runs.
 */
package com.mibezo.releasesafetyguard.crash

import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android implementation using default uncaught exception handler.
 */
class AndroidCrashHandler : CrashHandler {
    
    private val installed = AtomicBoolean(false)
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    private var callback: ((CrashInfo) -> Unit)? = null
    
    override fun install(callback: (CrashInfo) -> Unit) {
        // getAndSet returns the old value, so only the first install after construction or
        // uninstall proceeds, and a later callback is ignored.
        if (installed.getAndSet(true)) return
        
        this.callback = callback
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val crashInfo = CrashInfo(
                exception = throwable.javaClass.name,
                message = throwable.message,
                stackTrace = throwable.getStackTraceString(),
                timestamp = System.currentTimeMillis(),
                threadName = thread.name,
                isFatal = true,
            )
            
            // Notify callback
            try {
                // This is the install parameter, not the field, so clearing the field in uninstall
                // does not change what this lambda calls.
                callback.invoke(crashInfo)
            } catch (e: Exception) {
                // Don't let callback failures affect crash handling
            }
            
            // Pass to previous handler
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
    
    override fun uninstall() {
        if (!installed.getAndSet(false)) return
        
        // The handler found at install time is reinstated as the default, or none if there was none.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        previousHandler = null
        callback = null
    }
    
    override fun isInstalled(): Boolean = installed.get()

    /**
     * Prints the whole trace, causes included, into a string for CrashInfo.
     */
    private fun Throwable.getStackTraceString(): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        printStackTrace(pw)
        return sw.toString()
    }
}

fun createCrashHandler(): CrashHandler = AndroidCrashHandler()
