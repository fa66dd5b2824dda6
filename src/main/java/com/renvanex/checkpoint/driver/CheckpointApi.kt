/*
 * Sends JSON POST requests to the tracking service and turns its JSON replies into LoadInfo and
 * BackgroundPingResult values. Both methods open connections the same way, with 15-second connect
 * and read timeouts, against a base address that is read once per instance. loadInfo reads only
 * the success body, so an error status surfaces as an exception. backgroundPing also reads the
 * error body and reports the status code alongside a derived stop flag.
 */
package com.renvanex.checkpoint.driver

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * The tracking service's address. The system property checkpoint.tracking.base points the app at another one,
 * such as the stand-in in stubs/.
 */
internal fun trackingServiceBase(): String =
    System.getProperty("checkpoint.tracking.base", "https://tracking-service.example")

class CheckpointApi {
    // Fixed when the instance is created, so a later change to the system property does not affect
    // this instance's requests.
    private val base: String = trackingServiceBase()

    fun loadInfo(token: String): LoadInfo {
        val url = URL("$base/v1/tracking/load-info.php")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray(Charsets.UTF_8)) }
        // HttpURLConnection throws IOException from inputStream on an error status, so loadInfo
        // never parses an error body.
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(body)
        val tracking = json.optJSONObject("tracking")
        val cur = json.optJSONObject("current_stop")
        val links = json.optJSONObject("links")
        // Blank load numbers become null. nextStop uses location_name and falls back to city when
        // that name is missing or blank. The ping interval is 60 seconds when either the tracking
        // object or its field is absent.
        return LoadInfo(
            loadNumber = json.optString("load_number", null)?.takeIf { it.isNotBlank() },
            carrierName = json.optString("carrier_name", null),
            nextStop = cur?.optString("location_name")?.takeIf { it.isNotBlank() } ?: cur?.optString("city"),
            webCheckin = links?.optString("web_checkin"),
            pingIntervalSeconds = tracking?.optInt("background_ping_interval_seconds", 60) ?: 60,
            adaptiveIntervalEnabled = tracking?.optBoolean("adaptive_interval_enabled") ?: false,
            backgroundTrackingActive = tracking?.optBoolean("background_tracking_active") ?: false,
            trackingStopped = tracking?.optBoolean("tracking_stopped") ?: false,
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun backgroundPing(
        token: String,
        lat: Double,
        lng: Double,
        speed: Double?,
        accuracy: Double,
        battery: Int?,
    ): BackgroundPingResult {
        // recorded_at is the device's current time as ISO-8601 UTC text from Instant.toString.
        val payload = JSONObject()
            .put("token", token)
            .put("lat", lat)
            .put("lng", lng)
            .put("accuracy", accuracy)
            .put("recorded_at", Instant.now().toString())
        // Absent optional values are left out of the payload, not sent as JSON null.
        if (speed != null) payload.put("speed", speed)
        if (battery != null) payload.put("battery_pct", battery)

        val url = URL("$base/v1/tracking/background-ping.php")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // errorStream can be null, so the body then falls back to empty text, which fails to parse
        // and leaves j null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        val j = runCatching { JSONObject(body) }.getOrNull()
        // Any one of three signals counts as stopped: status 409, tracking_stopped true, or
        // error_code TRACKING_STOPPED. For example, a 200 reply with tracking_stopped true still
        // reports stopped.
        val stopped = code == 409 || j?.optBoolean("tracking_stopped") == true ||
            j?.optString("error_code") == "TRACKING_STOPPED"
        // message is null only when the body is not JSON, while a JSON body without a message
        // field yields an empty string.
        return BackgroundPingResult(
            httpCode = code,
            trackingStopped = stopped,
            message = j?.optString("message"),
        )
    }
}
