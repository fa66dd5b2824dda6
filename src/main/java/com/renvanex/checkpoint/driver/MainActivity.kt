/*
 * Hosts the driver screen, passes deep links to the view model and refreshes from the server on
 * resume once a token is stored. Turning tracking on runs a chain of permission requests:
 * notifications (Android 13 and up, asked once), then fine plus coarse location, then background
 * location. Each request returns right away, and its result callback either stops with a status
 * message or calls advancePermissionFlow again. Each pass re-checks the live grants, so the chain
 * picks up at the first step still missing.
 */
package com.renvanex.checkpoint.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.renvanex.checkpoint.driver.ui.theme.RenvanexCheckPointTheme

class MainActivity : ComponentActivity() {
    private val model: TrackingViewModel by viewModels()

    // Notifications are asked for once: asking again after a denial would never reach location.
    private var notificationsAsked = false

    /**
     * The result is ignored, so grant and denial both move the flow on. The flag set before
     * launching keeps the next pass from asking again.
     */
    private val notificationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        advancePermissionFlow()
    }

    private val fineLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        // Approximate location alone is not enough: the flow goes on only with fine location, which the service
        // needs to track.
        val granted = results[Manifest.permission.ACCESS_FINE_LOCATION] == true
        if (!granted) {
            model.setStatus("Location permission is required. Tap Turn Tracking On again after allowing location.")
            Log.w(TAG, "Fine/coarse location denied")
            return@registerForActivityResult
        }
        advancePermissionFlow()
    }

    /**
     * A grant starts tracking directly, because fine and coarse location were already confirmed
     * before this request was launched.
     */
    private val backgroundLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            model.startTrackingAfterPermissionsGranted()
        } else {
            model.setStatus(
                "Background location is required for tracking while the app is closed. " +
                    "Grant \"Allow all the time\" in Settings.",
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Without a token there is no assignment to refresh.
        if (model.hasToken()) {
            model.refreshFromServer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The deep link is handled before stored state is loaded. Changing this order changes
        // which one the view model sees first.
        handleIntent(intent)
        model.bootstrapFromStorage()
        setContent {
            RenvanexCheckPointTheme {
                DriverScreen(model = model) {
                    handleTrackingToggle()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this one, not the intent
        // the activity started with.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val uri: Uri? = intent?.data
        if (uri != null) {
            model.handleDeepLink(uri)
        }
    }

    private fun handleTrackingToggle() {
        val state = model.state.value
        // The same button stops tracking when it is active, and stopping needs no permission
        // checks.
        if (state.trackingActive) {
            model.stopTrackingPublic()
            return
        }
        if (!model.hasToken()) {
            model.setStatus(
                "Load your assignment first — paste the 64-character token and tap Load assignment.",
            )
            Log.w(TAG, "Toggle ignored: no token")
            return
        }
        Log.i(TAG, "Turn Tracking On tapped — starting permission flow")
        advancePermissionFlow()
    }

    /**
     * Example on Android 12 with location granted but background denied: the notification block is
     * skipped, fine and coarse pass, and only background location is requested. A grant there
     * starts tracking from that launcher's callback.
     */
    private fun advancePermissionFlow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notifOk =
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            if (!notifOk && !notificationsAsked) {
                notificationsAsked = true
                Log.i(TAG, "Requesting POST_NOTIFICATIONS")
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }
        val fineOk =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        val coarseOk =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        // Both permissions are requested together if either one is missing.
        if (!fineOk || !coarseOk) {
            Log.i(TAG, "Requesting FINE/COARSE location")
            fineLocationLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
            return
        }
        val bgOk =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        if (!bgOk) {
            Log.i(TAG, "Requesting ACCESS_BACKGROUND_LOCATION")
            backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            return
        }
        Log.i(TAG, "All permissions granted — starting service")
        model.startTrackingAfterPermissionsGranted()
    }
}

private const val TAG = "CheckPointMain"
