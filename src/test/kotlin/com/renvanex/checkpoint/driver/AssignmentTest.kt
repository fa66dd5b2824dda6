/*
 * Robolectric tests of how MainActivity gets an assignment from a tracking token. The token can be
 * typed into the token field, arrive in a deep link at launch or as a new intent, or be reloaded
 * from TrackingTokenStore on relaunch. Every test talks to the HTTP server that the
 * TrackingServiceStand rule starts, and edits that server's data file before or between steps; the
 * server rereads the file on each request, so an edit shows in the very next reply. UI checks poll
 * through waitForText for up to ten seconds. The last test skips that server and points
 * CheckpointApi at a socket that never replies.
 */
package com.renvanex.checkpoint.driver

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssignmentTest {
    /**
     * Lower order means the outer rule, so the server is running and checkpoint.tracking.base is
     * set before the compose rule starts, and the server is only torn down after the compose rule
     * finishes.
     */
    @get:Rule(order = 0) val stand = TrackingServiceStand()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so the context is fetched at each use rather than once when the test object is
     * built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Reads the view model's loading flag on the activity's thread. onActivity runs the block
     * before returning, so the local var holds the real value when it is returned.
     */
    private fun ActivityScenario<MainActivity>.loading(): Boolean {
        var loading = true
        // ViewModelProvider over the activity's own store hands back the activity's existing
        // TrackingViewModel rather than a fresh one.
        onActivity { loading = ViewModelProvider(it)[TrackingViewModel::class.java].state.value.loading }
        return loading
    }

    @Test
    fun pastedTokenLoadsItsAssignmentAndBadTokensAreRefused() {
        // Without this load, the debug test-token fetch at launch fails, which leaves the token
        // field on screen for manual entry.
        stand.remove("EXP-260701-1559")
        val scenario = stand.launch()
        compose.waitForText("Debug: could not fetch test token.")
        // "ab" repeated 32 times is 64 lowercase hex characters, so it passes the format check;
        // the server then answers 404 because no load has that token.
        compose.onNodeWithText("Tracking token").performTextInput("ab".repeat(32))
        compose.onNodeWithText("Load assignment").performScrollTo().performClick()
        compose.waitForText("Could not load assignment:")
        // The failed load must also clear the loading flag, or the screen would stay busy.
        assertFalse(scenario.loading())

        val token = stand.token("EXP-260702-0800")
        // The real token, uppercased and wrapped in a leading space and a trailing newline. The
        // stored token must still equal the unmodified one, so the app has to strip and lowercase
        // what is pasted.
        compose.onNodeWithText("Tracking token").performTextReplacement(" ${token.uppercase()}\n")
        compose.onNodeWithText("Load assignment").performScrollTo().performClick()
        compose.waitForText("Assignment loaded. Tap Turn Tracking On.")
        compose.onNodeWithText("EXP-260702-0800").assertExists()
        compose.onNodeWithText("Blue Ridge Carriers").assertExists()
        // The interval text comes from background_ping_interval_seconds in the load-info reply for
        // this load.
        compose.onNodeWithText("GPS every 45s").assertExists()
        compose.onNodeWithText("Peachtree Cold Storage").assertExists()
        assertEquals(token, TrackingTokenStore.load(app))
        assertFalse(scenario.loading())
    }

    @Test
    fun deepLinkLoadsItsAssignmentAtLaunchAndAsANewIntent() {
        // A stop without a location name shows its city.
        stand.edit("EXP-260702-0800", "|Peachtree Cold Storage|", "||")
        // The deep link is the launch intent itself, so the token arrives with the activity's
        // creation.
        val scenario = stand.launch(deepLink(stand.token("EXP-260702-0800")))
        compose.waitForText("Blue Ridge Carriers")
        compose.onNodeWithText("Atlanta, GA").assertExists()

        val token = stand.token("EXP-260701-1559")
        // Hands a second link to the running activity through onNewIntent. That link must replace
        // the shown assignment and also overwrite the stored token.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, deepLink(token)) }
        compose.waitForText("Acme Freight Lines")
        assertEquals(token, TrackingTokenStore.load(app))
    }

    @Test
    fun relaunchReloadsTheStoredTokenAndResumeShowsACompletedLoad() {
        // Saved before launch, so a plain launch has only the store to go on. Waiting for this
        // load's carrier shows that the stored token wins over the debug test token fetched at
        // launch.
        TrackingTokenStore.save(app, stand.token("EXP-260702-0800"))
        val scenario = stand.launch()
        compose.waitForText("Blue Ridge Carriers")

        // Sets the load's status field to complete, so the server's next load-info reply carries
        // tracking_stopped true.
        stand.complete("EXP-260702-0800")
        // Stepping back to STARTED and then to RESUMED replays onResume. The completed state must
        // then appear without a relaunch.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Tracking off — load complete.")
    }

    @Test
    fun webCheckinOpensThePortalPageForARelativeOrAbsoluteLink() {
        val scenario = stand.launch(deepLink(stand.token("EXP-260701-1559")))
        compose.waitForText("Acme Freight Lines")
        compose.onNodeWithText("Confirm pickup / delivery on website").performScrollTo().performClick()
        // Robolectric records each startActivity on the application shadow, and
        // nextStartedActivity takes the oldest one not yet read.
        val relative = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, relative.action)
        // This load's check-in link is the relative form named in the test, so the expected URL is
        // that link joined to the portal's base.
        assertEquals("https://driver-portal.example/driver/checkin/EXP-260701-1559", relative.dataString)

        val token = stand.token("EXP-260702-0800")
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, deepLink(token)) }
        compose.waitForText("Blue Ridge Carriers")
        compose.onNodeWithText("Confirm pickup / delivery on website").performScrollTo().performClick()
        // The second load carries the absolute form, so its path appears without the extra segment
        // that the relative case gained.
        assertEquals("https://driver-portal.example/checkin/EXP-260702-0800", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun aTrackingServiceThatNeverAnswersTimesOut() {
        // ServerSocket(0) binds a free port but never accepts. Connections still complete in the
        // OS backlog, yet no bytes ever come back, so only a read timeout can end each call; use
        // closes the socket afterwards.
        ServerSocket(0).use { silent ->
            System.setProperty("checkpoint.tracking.base", "http://127.0.0.1:${silent.localPort}")
            val api = CheckpointApi()
            val token = stand.token("EXP-260702-0800")
            // Both calls run at the same time on the common pool, so the test waits about one
            // timeout rather than two. runCatching reduces each call to its exception, or to null
            // if it returned.
            val calls = listOf({ api.loadInfo(token) }, { api.backgroundPing(token, 33.749, -84.388, null, 5.0, null) })
                .map { call -> CompletableFuture.supplyAsync { runCatching(call).exceptionOrNull() } }
            for (call in calls) {
                // The 40-second bound keeps the test from hanging if no client timeout fires. A
                // null or any other exception fails the assertion, and the message prints it.
                val failure = call.get(40, TimeUnit.SECONDS)
                assertTrue("$failure", failure is SocketTimeoutException)
            }
        }
    }
}
