package com.mibezo.releasesafetyguard.example

import android.app.Activity
import android.os.Bundle

import com.mibezo.releasesafetyguard.ReleaseSafety
import com.mibezo.releasesafetyguard.config.ReleaseSafetyConfig
import com.mibezo.releasesafetyguard.endSessionAndWait

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * An app's Activity wired to the SDK as ReleaseSafety's KDoc shows.
 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReleaseSafety.initialize(this, ReleaseSafetyConfig(appVersion = "1.0.0", enableLogging = true))
        ReleaseSafety.onSessionStart()
    }

    override fun onDestroy() {
        ReleaseSafety.onSessionEnd()
        super.onDestroy()
    }
}

/**
 * Runs two sessions of [ExampleActivity] under Robolectric, the first with a cold start and a
 * crash, then prints the release's score: `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val first = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        ReleaseSafety.recordColdStart(1200)
        ReleaseSafety.trackCrash(IllegalStateException("checkout failed"))
        endSession(first, 1)

        endSession(Robolectric.buildActivity(ExampleActivity::class.java).setup(), 2)

        val score = ReleaseSafety.currentScore()
        println("Release safety score: ${score.score} (${score.severity()})")
        score.contributors.forEach {
            println("  ${it.name}: impact ${it.impact}, current ${it.currentValue}, baseline ${it.baselineValue}")
        }
        ReleaseSafety.shutdown()
    }

    /**
     * Destroys the activity and waits for onSessionEnd's background save.
     */
    private fun endSession(activity: ActivityController<ExampleActivity>, sessions: Int) =
        endSessionAndWait("1.0.0", sessions) { activity.destroy() }
}
