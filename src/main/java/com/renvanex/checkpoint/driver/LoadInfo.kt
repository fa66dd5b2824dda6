/*
 * Immutable snapshot of a load's details and its tracking settings and state, such as whether
 * tracking has stopped.
 */
package com.renvanex.checkpoint.driver

data class LoadInfo(
    val loadNumber: String?,
    val carrierName: String?,
    val nextStop: String?,
    val webCheckin: String?,
    val pingIntervalSeconds: Int,
    val adaptiveIntervalEnabled: Boolean,
    val backgroundTrackingActive: Boolean,
    val trackingStopped: Boolean,
)
