/*
 * Robolectric tests of a plain launcher start of MainActivity. When the debug test load exists in
 * the server's data file, the app fetches its token and loads that assignment without any input.
 * When the load is missing, the setup card stays with tracking off and the toggle disabled, and an
 * empty token is refused.
 */
package com.renvanex.checkpoint.driver

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule(order = 0) val stand = TrackingServiceStand()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun debugBuildLoadsTheTestAssignmentFromTheDevEndpoint() {
        // Registered before launch, so the collector is attached when the activity is created and
        // keeps the message even after the UI moves on to another one.
        val statuses = recordStatusMessages()
        stand.launch()
        compose.waitForText("Acme Freight Lines")
        // The recorded list goes into the failure message, so a mismatch shows every status that
        // was actually seen.
        assertTrue(statuses.toString(), "Debug: loaded EXP-260701-1559. Tap Turn Tracking On." in statuses)
        compose.onNodeWithText("EXP-260701-1559").assertIsDisplayed()
        compose.onNodeWithText("Acme Freight Lines").assertIsDisplayed()
        compose.onNodeWithText("GPS every 30s").assertIsDisplayed()
        compose.onNodeWithText("Acme DC Dock 4").assertIsDisplayed()
    }

    @Test
    fun withoutTheTestLoadTheSetupCardStaysAndAnEmptyTokenIsRefused() {
        stand.remove("EXP-260701-1559")
        stand.launch()
        compose.waitForText("Debug: could not fetch test token.")
        compose.onNodeWithText("LOAD ASSIGNMENT").assertIsDisplayed()
        compose.onNodeWithText("Tracking token").assertExists()
        compose.onNodeWithText("TRACKING OFF").assertExists()
        compose.onNodeWithText("Turn Tracking On").assertExists().assertIsNotEnabled()
        // With the token field left empty, the click must fail the 64-character format check.
        compose.onNodeWithText("Load assignment").performScrollTo().performClick()
        compose.waitForText("Token must be exactly 64 lowercase hex characters.")
    }
}
