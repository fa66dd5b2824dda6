package com.renvanex.checkpoint.driver

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Debug-only integration with the dev verify endpoint (`return_token=1`).
 * Release builds never return a test token and never call dev endpoints.
 */
object DebugTestTokenFetcher {

    private val DEV_VERIFY_BASE
        get() = "${trackingServiceBase()}/dev/verify_a4_background_ping.php"

    fun compileTimeToken(): String? {
        if (!BuildConfig.DEBUG) return null
        val raw = BuildConfig.DEBUG_DEFAULT_TOKEN.trim().lowercase()
        return raw.takeIf { TrackingTokenStore.isValidToken(it) }
    }

    /** Fetch a fresh token from hosted dev verify (debug builds only). */
    fun fetchFromDevServer(loadNumber: String): String? {
        // Release builds return null before any network call.
        if (!BuildConfig.DEBUG) return null
        if (loadNumber.isBlank()) return null
        // loadNumber is URL-encoded so spaces and symbols survive the query string.
        val url = URL("$DEV_VERIFY_BASE?return_token=1&load_number=${URLEncoder.encode(loadNumber, "UTF-8")}")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        // Bounds the wait to 15 s for the connect and 15 s for each read.
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(body)
        // A reply without success=true yields null instead of a token.
        if (!json.optBoolean("success")) return null
        val token = json.optString("token", "").trim().lowercase()
        return token.takeIf { TrackingTokenStore.isValidToken(it) }
    }
}
