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
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssignmentTest {
    @get:Rule(order = 0) val stand = TrackingServiceStand()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun pastedTokenLoadsItsAssignmentAndBadTokensAreRefused() {
        stand.remove("EXP-260701-1559")
        stand.launch()
        compose.waitForText("Debug: could not fetch test token.")
        compose.onNodeWithText("Tracking token").performTextInput("ab".repeat(32))
        compose.onNodeWithText("Load assignment").performScrollTo().performClick()
        compose.waitForText("Could not load assignment:")

        val token = stand.token("EXP-260702-0800")
        compose.onNodeWithText("Tracking token").performTextReplacement(" ${token.uppercase()}\n")
        compose.onNodeWithText("Load assignment").performScrollTo().performClick()
        compose.waitForText("Assignment loaded. Tap Turn Tracking On.")
        compose.onNodeWithText("EXP-260702-0800").assertExists()
        compose.onNodeWithText("Blue Ridge Carriers").assertExists()
        compose.onNodeWithText("GPS every 45s").assertExists()
        compose.onNodeWithText("Peachtree Cold Storage").assertExists()
        assertEquals(token, TrackingTokenStore.load(app))
    }

    @Test
    fun deepLinkLoadsItsAssignmentAtLaunchAndAsANewIntent() {
        val scenario = stand.launch(deepLink(stand.token("EXP-260702-0800")))
        compose.waitForText("Blue Ridge Carriers")

        val token = stand.token("EXP-260701-1559")
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, deepLink(token)) }
        compose.waitForText("Acme Freight Lines")
        assertEquals(token, TrackingTokenStore.load(app))
    }

    @Test
    fun relaunchReloadsTheStoredTokenAndResumeShowsACompletedLoad() {
        TrackingTokenStore.save(app, stand.token("EXP-260702-0800"))
        val scenario = stand.launch()
        compose.waitForText("Blue Ridge Carriers")

        stand.complete("EXP-260702-0800")
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Tracking off — load complete.")
    }

    @Test
    fun webCheckinOpensThePortalPageForARelativeOrAbsoluteLink() {
        val scenario = stand.launch(deepLink(stand.token("EXP-260701-1559")))
        compose.waitForText("Acme Freight Lines")
        compose.onNodeWithText("Confirm pickup / delivery on website").performScrollTo().performClick()
        val relative = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, relative.action)
        assertEquals("https://driver-portal.example/driver/checkin/EXP-260701-1559", relative.dataString)

        val token = stand.token("EXP-260702-0800")
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, deepLink(token)) }
        compose.waitForText("Blue Ridge Carriers")
        compose.onNodeWithText("Confirm pickup / delivery on website").performScrollTo().performClick()
        assertEquals("https://driver-portal.example/checkin/EXP-260702-0800", shadowOf(app).nextStartedActivity.dataString)
    }
}
