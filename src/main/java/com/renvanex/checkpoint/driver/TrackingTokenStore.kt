/*
 * Keeps one token under a single key in private SharedPreferences. save trims and lowercases it,
 * load trims it and returns null for a missing or blank value, and isValidToken checks the exact
 * stored format.
 */
package com.renvanex.checkpoint.driver

import android.content.Context

/**
 * Storage for the driver's 64-hex tracking token in the app's SharedPreferences.
 */
object TrackingTokenStore {
    private const val PREFS = "checkpoint_driver"
    private const val KEY_TOKEN = "token"

    fun save(context: Context, token: String) {
        // Tokens are stored trimmed and lowercased.
        val normalized = token.trim().lowercase()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, normalized).apply()
    }

    fun load(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null)?.trim()
        return token?.ifEmpty { null }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
    }

    /**
     * The check is case-sensitive, so an uppercase token fails until it is lowercased.
     */
    fun isValidToken(token: String): Boolean = Regex("^[a-f0-9]{64}$").matches(token)
}
