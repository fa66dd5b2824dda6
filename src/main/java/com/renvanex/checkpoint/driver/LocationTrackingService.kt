/*
 * Runs a foreground service that sends the device's location for one tracking token and ends
 * itself once that tracking is reported as stopped. Each start command takes a token, checks the
 * fine-location permission and goes foreground. It then starts two loops: fused-provider location
 * updates, each sent through backgroundPing, and a load-info poll every 30 seconds. Both loops run
 * on the main looper and hand their network calls to a single worker thread. If either reports
 * trackingStopped, handleTrackingStopped is posted back to the main thread, shows an alert and
 * stops the service.
 */
package com.renvanex.checkpoint.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.Executors

private const val TAG = "CheckPointSvc"

private const val CHANNEL_ID = "checkpoint_tracking"

private const val STOP_CHANNEL_ID = "checkpoint_tracking_stop"

private const val FOREGROUND_ID = 1001

private const val STOP_NOTIFICATION_ID = 1002

/**
 * Used both as the delay between load-info polls and as the location request interval.
 */
private const val LOAD_INFO_POLL_MS = 30_000L

class LocationTrackingService : Service() {

    internal val api = CheckpointApi()
    internal val worker = Executors.newSingleThreadExecutor()
    internal val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Replaced on every start command, and read by both loops when they run.
     */
    internal var trackingToken: String? = null
    /**
     * One-way flag: once true, no loop schedules more work and handleTrackingStopped returns
     * early.
     */
    internal var stopping = false

    private lateinit var fused: FusedLocationProviderClient
    /**
     * Kept so that a later start command or the shutdown can unregister exactly this callback.
     */
    private var locationCallback: LocationCallback? = null

    // Periodically checks load info and stops tracking once the load is done.
    private val pollRunnable = object : Runnable {
        override fun run() {
            val token = trackingToken
            if (token.isNullOrBlank() || stopping) {
                return
            }
            worker.execute {
                try {
                    val info = api.loadInfo(token)
                    if (info.trackingStopped) {
                        Log.i(TAG, "load-info poll: tracking_stopped=true")
                        pollHandler.post {
                            handleTrackingStopped("Tracking off — load complete.")
                        }
                        return@execute
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "load-info poll failed", e)
                }
                if (!stopping) {
                    pollHandler.postDelayed(this, LOAD_INFO_POLL_MS)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        ensureChannels()
        Log.i(TAG, "Service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart delivers a null intent, so it lands here and the service stops.
        val token = intent?.getStringExtra("token")
        if (token.isNullOrBlank()) {
            Log.e(TAG, "Missing token extra — stopping")
            stopSelf()
            return START_NOT_STICKY
        }
        trackingToken = token

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "ACCESS_FINE_LOCATION not granted — stopping")
            stopSelf()
            return START_NOT_STICKY
        }

        startForeground(
            FOREGROUND_ID,
            buildForegroundNotification("Tracking load in background"),
        )
        Log.i(TAG, "Foreground notification started")

        // Clears the callback and poll from an earlier start command, so that repeated starts do
        // not stack duplicate loops.
        locationCallback?.let { fused.removeLocationUpdates(it) }
        pollHandler.removeCallbacks(pollRunnable)
        // The first poll comes one full interval after the start, not at once.
        pollHandler.postDelayed(pollRunnable, LOAD_INFO_POLL_MS)

        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOAD_INFO_POLL_MS).build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                val activeToken = trackingToken ?: return
                if (stopping) return
                Log.d(TAG, "Location update lat=${loc.latitude} lng=${loc.longitude}")
                worker.execute {
                    try {
                        // Reported speed is in m/s, so 10 m/s is sent as 22.3694; without a speed
                        // reading null is sent.
                        val r =
                            api.backgroundPing(
                                activeToken,
                                loc.latitude,
                                loc.longitude,
                                // Speed converted from m/s to mph.
                                if (loc.hasSpeed()) loc.speed * 2.23694 else null,
                                loc.accuracy.toDouble(),
                                null,
                            )
                        if (r.trackingStopped) {
                            Log.i(TAG, "background-ping returned tracking stopped (${r.httpCode})")
                            // Posted to the main thread so that the stop logic runs on the same
                            // thread as the loops it cancels.
                            pollHandler.post {
                                handleTrackingStopped(r.message ?: "Tracking off — load complete.")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "backgroundPing failed", e)
                    }
                }
            }
        }
        locationCallback = callback
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
        Log.i(TAG, "Location updates requested")

        // The system may recreate the service after killing it; see the null-intent check above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Set first so that worker tasks still in flight do not post the poll again.
        stopping = true
        pollHandler.removeCallbacks(pollRunnable)
        locationCallback?.let { fused.removeLocationUpdates(it) }
        locationCallback = null
        // Interrupts any running call and drops tasks still queued.
        worker.shutdownNow()
        Log.i(TAG, "Service destroyed")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        // Low importance for the ongoing tracking notice, and high importance below for the stop
        // alert.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "CheckPoint Tracking",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        nm.createNotificationChannel(
            NotificationChannel(
                STOP_CHANNEL_ID,
                "CheckPoint Tracking Alerts",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    private fun buildForegroundNotification(text: String): Notification {
        val open =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("CheckPoint")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /**
     * Can be reached from both the poll and a ping; the stopping guard makes sure only the first
     * caller acts.
     */
    internal fun handleTrackingStopped(message: String) {
        if (stopping) return
        stopping = true
        pollHandler.removeCallbacks(pollRunnable)
        locationCallback?.let { fused.removeLocationUpdates(it) }
        locationCallback = null
        // Shown under its own ID, so removing the foreground notification next leaves this alert
        // visible.
        showStopNotification(message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun showStopNotification(message: String) {
        val open =
            PendingIntent.getActivity(
                this,
                1,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val notification =
            NotificationCompat.Builder(this, STOP_CHANNEL_ID)
                .setContentTitle("CheckPoint")
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
        getSystemService(NotificationManager::class.java).notify(STOP_NOTIFICATION_ID, notification)
    }
}
