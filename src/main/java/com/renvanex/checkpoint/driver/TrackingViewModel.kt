/*
 * Holds the driver screen's state for a single tracking token. It takes the token from storage,
 * from a deep link or from pasted text, loads that token's assignment from the server, and starts
 * or stops the background location service. Each accepted token goes through applyToken or
 * refresh, which set the shared token field and publish copies of DriverUiState through one
 * StateFlow. Tracking can start only once a token is set, and a refresh that reports tracking
 * stopped also stops a running service.
 */
package com.renvanex.checkpoint.driver

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "CheckPointVM"

class TrackingViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every update copies the current value, so any field not named in a copy keeps its previous
     * value.
     */
    private val _state = MutableStateFlow(DriverUiState())
    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    /**
     * Stays null until a validated token is applied. refresh and
     * startTrackingAfterPermissionsGranted read it.
     */
    private var token: String? = null
    private val api = CheckpointApi()

    fun bootstrapFromStorage() {
        val ctx = getApplication<Application>()
        val stored = TrackingTokenStore.load(ctx)
        // A stored token that fails validation is ignored, and control falls through to the debug
        // or manual-entry path as if nothing were stored.
        if (stored != null && TrackingTokenStore.isValidToken(stored)) {
            token = stored
            _state.value = _state.value.copy(
                statusMessage = "Loading assignment…",
                loading = true,
                hasToken = true,
            )
            // Restoring from storage only loads the assignment, so the user still has to start
            // tracking.
            refresh(autoStart = false)
            return
        }

        // Only debug builds try to obtain a test token. Other builds show the paste prompt.
        if (BuildConfig.DEBUG) {
            bootstrapDebugTestAssignment()
            return
        }

        _state.value = _state.value.copy(
            statusMessage =
                "Paste your tracking token below, or open your assignment link (checkpoint://track?token=…).",
        )
    }

    /** Debug builds: use the compiled-in token, else fetch one from the dev server. */
    private fun bootstrapDebugTestAssignment() {
        _state.value = _state.value.copy(
            statusMessage = "Debug: loading test assignment ${BuildConfig.DEBUG_TEST_LOAD_NUMBER}…",
        )
        viewModelScope.launch {
            // The compiled-in token wins. The dev-server fetch runs on the IO dispatcher only when
            // that token is null.
            val hex = DebugTestTokenFetcher.compileTimeToken()
                ?: withContext(Dispatchers.IO) {
                    DebugTestTokenFetcher.fetchFromDevServer(BuildConfig.DEBUG_TEST_LOAD_NUMBER)
                }
            if (hex != null) {
                Log.i(TAG, "Debug auto-token loaded for ${BuildConfig.DEBUG_TEST_LOAD_NUMBER}")
                _state.value = _state.value.copy(prefilledToken = hex)
                applyToken(hex, autoStart = false)
                // This runs right after applyToken, so it replaces "Loading assignment…" until the
                // launched refresh finishes its IO call and writes its own status.
                setStatus(
                    "Debug: loaded ${BuildConfig.DEBUG_TEST_LOAD_NUMBER}. Tap Turn Tracking On.",
                )
                return@launch
            }
            _state.value = _state.value.copy(
                statusMessage =
                    "Debug: could not fetch test token. Paste manually or add debug-token.properties.",
            )
        }
    }

    fun handleDeepLink(uri: Uri) {
        val raw = uri.getQueryParameter("token") ?: return
        // Surrounding whitespace and uppercase letters are removed before validation, so the
        // accepted and saved form is always the lowercase one.
        val normalized = raw.trim().lowercase()
        if (!TrackingTokenStore.isValidToken(normalized)) {
            setStatus("Token must be exactly 64 lowercase hex characters.")
            return
        }
        // Deep links pass autoStart true, while pasted tokens pass false.
        applyToken(normalized, autoStart = true)
    }

    fun setTokenAndRefresh(raw: String) {
        val normalized = raw.trim().lowercase()
        if (!TrackingTokenStore.isValidToken(normalized)) {
            setStatus("Token must be exactly 64 lowercase hex characters.")
            return
        }
        applyToken(normalized, autoStart = false)
    }

    private fun applyToken(hex: String, autoStart: Boolean) {
        token = hex
        // The token is saved before the load succeeds, so a token the server rejects is still
        // restored by the next bootstrapFromStorage.
        TrackingTokenStore.save(getApplication(), hex)
        _state.value = _state.value.copy(
            statusMessage = "Loading assignment…",
            loading = true,
            hasToken = true,
        )
        refresh(autoStart)
    }

    fun hasToken(): Boolean = !token.isNullOrBlank()

    fun setStatus(message: String) {
        _state.value = _state.value.copy(statusMessage = message)
    }

    /** Called by the UI once location permissions have been granted. */
    fun startTrackingAfterPermissionsGranted() {
        val ctx = getApplication<Application>()
        // The token is copied to a local so the blank check and the intent extra use the same
        // value.
        val t = token
        if (t.isNullOrBlank()) {
            setStatus("No tracking token — load your assignment first.")
            Log.w(TAG, "startTracking blocked: missing token")
            return
        }
        try {
            Log.i(TAG, "Starting foreground tracking service")
            val intent = Intent(ctx, LocationTrackingService::class.java).putExtra("token", t)
            // trackingActive becomes true only if this call returns without throwing. On an
            // exception the flag is left unchanged and the error message is shown.
            ctx.startForegroundService(intent)
            _state.value = _state.value.copy(
                trackingActive = true,
                statusMessage = "Background tracking active.",
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start foreground service", e)
            setStatus("Could not start tracking: ${e.message}")
        }
    }

    fun stopTrackingPublic(message: String = "Tracking paused.") {
        stopTracking(message)
    }

    private fun stopTracking(message: String = "Tracking paused.") {
        val ctx = getApplication<Application>()
        // The service is stopped and the state cleared whether or not tracking was running.
        ctx.stopService(Intent(ctx, LocationTrackingService::class.java))
        _state.value = _state.value.copy(
            trackingActive = false,
            statusMessage = message,
        )
        Log.i(TAG, "Tracking stopped")
    }

    fun refreshFromServer() {
        if (token.isNullOrBlank()) return
        refresh(autoStart = false)
    }

    private fun refresh(autoStart: Boolean) {
        // The token is captured before launch, so if the token is replaced in the meantime, this
        // request's result still overwrites the state.
        val t = token ?: return
        viewModelScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { api.loadInfo(t) }
                _state.value = _state.value.copy(
                    loadNumber = info.loadNumber,
                    loadLabel = info.loadNumber ?: "Active Load",
                    carrierName = info.carrierName,
                    nextStop = info.nextStop,
                    pingIntervalSeconds = info.pingIntervalSeconds,
                    webCheckin = info.webCheckin,
                    loading = false,
                    statusMessage = when {
                        // For example, trackingStopped set to true yields this message even while
                        // tracking is active. Otherwise an active session keeps its tracking
                        // message.
                        info.trackingStopped -> "Tracking off — load complete."
                        // This reads the state from before the assignment being built here.
                        _state.value.trackingActive -> "Background tracking active."
                        else -> "Assignment loaded. Tap Turn Tracking On."
                    },
                )
                // The assignment above left trackingActive unchanged, so this is the flag from
                // before the refresh. stopTracking then clears it.
                if (info.trackingStopped && _state.value.trackingActive) {
                    stopTracking("Tracking off — load complete.")
                }
            } catch (e: Exception) {
                // On any failure the previous assignment fields stay as they were. Only loading
                // and the status message change.
                Log.e(TAG, "load-info failed", e)
                _state.value = _state.value.copy(
                    loading = false,
                    statusMessage = "Could not load assignment: ${e.message}",
                )
            }
        }
    }
}
