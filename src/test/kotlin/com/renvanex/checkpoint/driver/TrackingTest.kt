/*
 * Robolectric tests of switching tracking on and off from MainActivity, and of
 * LocationTrackingService on its own. The activity tests answer each runtime permission request by
 * hand through answer and check the order of the requests: notifications, then fine and coarse
 * location together, then background location. The service tests grant everything up front, build
 * the service from the intent the activity started, and feed it location fixes by calling its
 * private locationCallback. They then watch the server's ping lines and the service's
 * notifications to see it stop once the server reports the load complete. waitFor polls while
 * idling the main looper, so both posted work and replies get to run.
 */
package com.renvanex.checkpoint.driver

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @get:Rule(order = 0) val stand = TrackingServiceStand()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val load = "EXP-260702-0800"

    /**
     * Scrolls first, because the toggle can sit below the visible part of the screen.
     */
    private fun tapToggle(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    /**
     * Answers the permission request the activity made last, as the user would, granting all of it or none, less
     * [except]; returns what it asked for.
     */
    private fun answer(scenario: ActivityScenario<MainActivity>, grant: Boolean, except: String? = null): List<String> {
        // Set inside onActivity, which runs on the main thread before it returns.
        var asked = emptyArray<String>()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            asked = request.requestedPermissions
            // With except given, only that permission is denied and the rest are granted.
            val granted = if (grant) asked.filter { it != except } else emptyList()
            // Grants in the shadow package manager as well, so later permission checks agree with
            // the result delivered below.
            shadowOf(app).grantPermissions(*granted.toTypedArray())
            // Delivered the way the system delivers it, which also ends the pending request.
            val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) {
                    if (asked[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                })
            // A hidden Activity method that reads those two extras and calls
            // onRequestPermissionsResult, as a real system answer would.
            Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(activity, request.requestCode, data)
        }
        // Lets the activity handle the result, including making its next request, before the
        // caller checks the outcome.
        compose.waitForIdle()
        return asked.toList()
    }

    /** Turns tracking on with every permission granted; returns the service as Android starts it from the intent. */
    private fun startTrackingService(): LocationTrackingService {
        // With every permission already held, the tap starts the service at once without asking.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        stand.launch(deepLink(stand.token(load)))
        compose.waitForText("Blue Ridge Carriers")
        tapToggle("Turn Tracking On")
        // Robolectric only records started services and never runs them, so the test builds the
        // service itself from that intent.
        val intent = shadowOf(app).nextStartedService
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1 after onCreate.
        return Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun waitFor(condition: () -> Boolean) {
        // The same 10-second limit that waitForText uses.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives the server process and work off the main thread time to progress;
            // idle then runs whatever they posted to the main looper.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Null when no notification with that id is showing.
     */
    private fun stopNotificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1002)?.let { shadowOf(it).contentText?.toString() }

    private fun fix(service: LocationTrackingService, lat: Double, lng: Double, speed: Float) {
        // Reflection on a private field, so renaming or retyping locationCallback breaks these
        // tests at run time rather than at compile time.
        val field = LocationTrackingService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        // Speed is in metres per second, and accuracy is fixed so that the ping line shows a known
        // value.
        val location = Location("fused").apply { latitude = lat; longitude = lng; accuracy = 7.5f; this.speed = speed }
        (field.get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
    }

    @Test
    fun permissionsAreAskedOneAtATimeAndEachDenialSaysWhatIsNeeded() {
        // A stored token that the server refuses still enables the toggle.
        val scenario = stand.launch(deepLink("cd".repeat(32)))
        compose.waitForText("Could not load assignment:")
        compose.onNodeWithText("Turn Tracking On").assertIsEnabled()

        tapToggle("Turn Tracking On")
        // The first tap asks for notifications alone. A denial there does not stop the flow,
        // because the location request follows without another tap.
        assertEquals(listOf(POST_NOTIFICATIONS), answer(scenario, grant = false))
        // Approximate location alone is not enough: the service tracks only with fine location.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            answer(scenario, grant = true, except = ACCESS_FINE_LOCATION))
        // Coarse location without fine location ends this attempt, so the toggle has to be tapped
        // again.
        compose.waitForText("Location permission is required.")

        tapToggle("Turn Tracking On")
        // On the second attempt notifications are not asked again, even though they were denied.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), answer(scenario, grant = true))
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), answer(scenario, grant = false))
        compose.waitForText("Background location is required")
        // Denying background location means no service start is ever recorded.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun turnTrackingOnStartsTheServiceWithTheTokenAndOffStopsIt() {
        val scenario = stand.launch(deepLink(stand.token(load)))
        compose.waitForText("Blue Ridge Carriers")
        tapToggle("Turn Tracking On")
        // The first two answers grant notifications and then fine and coarse location. The third
        // request must be background location alone, made only once foreground location is held.
        answer(scenario, grant = true)
        answer(scenario, grant = true)
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), answer(scenario, grant = true))
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, started.component?.className)
        // The service receives the load's token through the "token" extra.
        assertEquals(stand.token(load), started.getStringExtra("token"))
        compose.waitForText("Background tracking active.")
        compose.onNodeWithText("TRACKING ON").assertExists()

        tapToggle("Turn Tracking Off")
        // Turning tracking off stops the same service class through stopService.
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        compose.waitForText("Tracking paused.")
        compose.onNodeWithText("TRACKING OFF").assertExists()
        compose.onNodeWithText("Turn Tracking On").assertExists()
    }

    @Test
    fun eachFixIsPingedUntilTheServerSaysTheLoadIsDone() {
        val service = startTrackingService()
        assertEquals("Tracking load in background",
            shadowOf(shadowOf(service).lastForegroundNotification).contentText)

        // 10 m/s goes in; the expected speed of 22.369… is that value in miles per hour (10 × 3600
        // / 1609.344 ≈ 22.3694).
        fix(service, 32.7767, -96.797, speed = 10f)
        waitFor { stand.pings(load).size == 1 }
        val ping = stand.pings(load).single()
        // The \d* allows further digits, and recorded_at accepts any value without spaces.
        assertTrue(ping, Regex("lat=32.7767 lng=-96.797 accuracy=7.5 speed=22.369\\d* recorded_at=\\S+").containsMatchIn(ping))

        stand.complete(load)
        // With the load complete, the server refuses this ping with 409 and tracking_stopped true.
        // The service must then stop itself and show the server's message, and since the server
        // prints only accepted pings the count stays at one.
        fix(service, 32.78, -96.8, speed = 0f)
        waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals("Load $load is complete. Tracking has stopped.", stopNotificationText())
        assertEquals(1, stand.pings(load).size)
    }

    @Test
    fun theLoadInfoPollEndsTrackingOnceTheLoadIsDone() {
        val service = startTrackingService()
        stand.complete(load)
        // Advances the main looper's clock by 30 seconds, so that delayed work such as the
        // load-info poll gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { shadowOf(service).isStoppedBySelf }
        // Here the stop text is the app's own rather than the server's ping message, which shows
        // that the poll, not a ping, ended tracking.
        assertEquals("Tracking off — load complete.", stopNotificationText())
    }

    @Test
    fun serviceStopsItselfWithoutATokenOrWithoutFineLocation() {
        // The intent has no token extra.
        val noToken = Robolectric.buildService(LocationTrackingService::class.java, Intent()).create().startCommand(0, 1).get()
        assertTrue(shadowOf(noToken).isStoppedBySelf)

        // This intent has a token but nothing in this test granted location, so fine location is
        // missing.
        val intent = Intent(app, LocationTrackingService::class.java).putExtra("token", stand.token(load))
        val noPermission = Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(noPermission).isStoppedBySelf)
        // No foreground notification means the service stopped before it ever went to the
        // foreground.
        assertEquals(null, shadowOf(noPermission).lastForegroundNotification)
    }
}
