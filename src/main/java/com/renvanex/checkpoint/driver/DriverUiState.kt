/*
 * Immutable snapshot of load details, tracking status and token state, whose defaults describe the
 * state before any load or token is known.
 */
package com.renvanex.checkpoint.driver

data class DriverUiState(
    val loadNumber: String? = null,
    val loadLabel: String? = null,
    val carrierName: String? = null,
    val nextStop: String? = null,
    val pingIntervalSeconds: Int? = null,
    val trackingActive: Boolean = false,
    val webCheckin: String? = null,
    val statusMessage: String? = null,
    val hasToken: Boolean = false,
    val prefilledToken: String = "",
    val loading: Boolean = false,
    val isDebugBuild: Boolean = BuildConfig.DEBUG,
)
