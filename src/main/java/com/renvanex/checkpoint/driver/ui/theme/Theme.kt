/*
 * Applies a fixed dark Material 3 color scheme and the shared typography to the content passed in.
 * It also paints both system bars with the palette background after each successful composition.
 */
package com.renvanex.checkpoint.driver.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Roles not named here keep the darkColorScheme defaults. onPrimary is a very dark green so text
 * stays readable on the bright green primary.
 */
private val CheckpointDarkScheme = darkColorScheme(
    primary = CheckpointColors.green,
    onPrimary = Color(0xFF052E16),
    secondary = CheckpointColors.cyan,
    background = CheckpointColors.background,
    onBackground = CheckpointColors.textBody,
    surface = CheckpointColors.panelSolid,
    onSurface = CheckpointColors.textPrimary,
    surfaceVariant = Color(0xFF111827),
    onSurfaceVariant = CheckpointColors.textMuted,
    outline = CheckpointColors.borderGreen,
)

@Composable
fun RenvanexCheckPointTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // SideEffect runs after every successful recomposition, so the bar colors are set again if
    // something else changes them.
    SideEffect {
        // Previews or contexts that are not an Activity have no window, so this block is skipped
        // there while the theme is still applied.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        window.statusBarColor = CheckpointColors.background.toArgb()
        window.navigationBarColor = CheckpointColors.background.toArgb()
        // Setting light appearance to false makes the bar icons light, so they show on the dark
        // background.
        val controller = WindowCompat.getInsetsController(window, view)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }
    MaterialTheme(
        colorScheme = CheckpointDarkScheme,
        typography = typography,
        content = content
    )
}
