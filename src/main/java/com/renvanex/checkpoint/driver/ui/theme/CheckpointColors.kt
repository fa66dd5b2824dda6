/*
 * Central palette for the driver UI, held as ARGB values, alpha byte first. Theme.kt maps several
 * of these into the Material color scheme and the system bar colors. The other entries reuse an
 * opaque color's RGB with lower alpha, so they act as translucent tints.
 */
package com.renvanex.checkpoint.driver.ui.theme

import androidx.compose.ui.graphics.Color

object CheckpointColors {
    val background = Color(0xFF030712)
    /**
     * Same RGB as panelSolid at alpha 0xEB (235/255, about 92% opaque), so the background shows
     * through slightly.
     */
    val panel = Color(0xEB0F172A)
    val panelSolid = Color(0xFF0F172A)
    val panelSoft = Color(0xA815233A)
    val borderGreen = Color(0x3822C55E)
    val green = Color(0xFF22C55E)
    val greenDark = Color(0xFF16A34A)
    val greenGlow = Color(0x5922C55E)
    val greenSoft = Color(0x1F22C55E)
    val cyan = Color(0xFF0891B2)
    val textPrimary = Color(0xFFF8FAFC)
    val textBody = Color(0xFFF1F5F9)
    val textMuted = Color(0xFF94A3B8)
    val textDim = Color(0xFF64748B)
    val amber = Color(0xFFF59E0B)
    val amberSoft = Color(0x14F59E0B)
    val errorSoft = Color(0x1AEF4444)
    val errorText = Color(0xFFFCA5A5)
    val infoSoft = Color(0x1A38BDF8)
    val infoText = Color(0xFF7DD3FC)
}
