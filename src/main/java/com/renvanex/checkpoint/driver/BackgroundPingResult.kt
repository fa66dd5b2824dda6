/*
 * Outcome of one background ping: HTTP status, stop flag and optional server message.
 */
package com.renvanex.checkpoint.driver

data class BackgroundPingResult(
    val httpCode: Int,
    val trackingStopped: Boolean,
    val message: String?,
)
