/*
 * Renders the driver's tracking screen from the view model's state flow, switching between a
 * token-entry card and a load summary card. DriverScreen collects the state, keeps the typed token
 * locally, and passes values and callbacks down to private composables for the rest of the screen.
 * Tokens go back to the model through setTokenAndRefresh, and the tracking toggle is passed
 * through to the caller's onToggleTracking. GlassPanel, PulsingDot and GradientActionButton are
 * shared building blocks used by the cards and buttons below them.
 */
package com.renvanex.checkpoint.driver

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvanex.checkpoint.driver.ui.theme.CheckpointColors

/**
 * Driver tracking UI.
 *
 * Shows assignment setup until a load with a carrier is available.
 */
@Composable
fun DriverScreen(
    model: TrackingViewModel,
    onToggleTracking: () -> Unit,
) {
    // Each new state emitted by the model recomposes the whole screen; every branch below reads
    // from this one snapshot.
    val uiState by model.state.collectAsState()
    val context = LocalContext.current

    // Keyed on prefilledToken, so when the model supplies a different prefilled value the local
    // text is reset to it and any unsaved edits are dropped.
    var tokenInput by remember(uiState.prefilledToken) {
        mutableStateOf(uiState.prefilledToken)
    }

    // A non-null carrier name is the only signal that an assignment has loaded; the load number or
    // label alone does not switch the card.
    val hasLoadedAssignment = uiState.carrierName != null
    // Tracking can be toggled once a token is stored, even before an assignment loads, or once an
    // assignment is shown.
    val canTrack = uiState.hasToken || hasLoadedAssignment

    // Three backgrounds are stacked in order: the base colour, a top tint that fades out by 22% of
    // the height, and a bottom tint that starts at 75%, so the middle stays the plain base colour.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(CheckpointColors.background)
                .background(
                    Brush.verticalGradient(
                        colorStops =
                            arrayOf(
                                0f to Color(0x2E22C55E),
                                0.22f to Color.Transparent,
                                1f to Color.Transparent,
                            ),
                    ),
                )
                .background(
                    Brush.verticalGradient(
                        colorStops =
                            arrayOf(
                                0.75f to Color.Transparent,
                                1f to Color(0x1A06B6D4),
                            ),
                    ),
                ),
    ) {
        // safeDrawingPadding comes before verticalScroll so system-bar insets stay fixed outside
        // the scrolling area, while the later paddings scroll with the content.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 20.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandHeader()

            // The setup card and the load card are mutually exclusive; the status card and toggle
            // below are shown in both cases.
            if (!hasLoadedAssignment) {
                // Every edit is trimmed before it is stored, so leading and trailing spaces from a
                // pasted token never reach setTokenAndRefresh.
                AssignmentSetupCard(
                    tokenInput = tokenInput,
                    onTokenChange = { tokenInput = it.trim() },
                    onLoad = { model.setTokenAndRefresh(tokenInput) },
                    isDebugBuild = uiState.isDebugBuild,
                )
            } else {
                LoadInfoCard(
                    loadNumber = uiState.loadNumber,
                    loadLabel = uiState.loadLabel,
                    carrier = uiState.carrierName,
                    nextStop = uiState.nextStop,
                    pingIntervalSeconds = uiState.pingIntervalSeconds,
                )
            }

            // The status card and the toggle read the same trackingActive flag, so their labels
            // and colours always change together.
            TrackingStatusCard(trackingActive = uiState.trackingActive)

            TrackingToggleButton(
                trackingActive = uiState.trackingActive,
                enabled = canTrack,
                onClick = onToggleTracking,
            )

            // The check-in link is only shown while the model provides a non-null webCheckin
            // value.
            uiState.webCheckin?.let { checkin ->
                WebCheckinLink(
                    onClick = {
                        val base = "https://driver-portal.example"
                        val url =
                            if (checkin.startsWith("http")) {
                                // Any value starting with "http" (which also covers "https") is
                                // used as a full URL; anything else, such as "/checkin/42", is
                                // treated as a path and appended to the base.
                                checkin
                            } else {
                                "$base$checkin"
                            }
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                        )
                    },
                )
            }

            // The banner is only present while statusMessage is non-null; clearing the message in
            // the model removes it.
            uiState.statusMessage?.let { StatusBanner(it) }
        }
    }
}

/**
 * Centred header: a label between two pulsing dots, with a small spaced caption below.
 */
@Composable
private fun BrandHeader() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            PulsingDot(active = true, size = 6.dp)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "ACME LOGISTICS",
                style = MaterialTheme.typography.labelSmall,
                color = CheckpointColors.textMuted,
            )
            Spacer(modifier = Modifier.width(8.dp))
            PulsingDot(active = true, size = 6.dp)
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Driver",
            style = MaterialTheme.typography.bodySmall,
            color = CheckpointColors.textDim,
            letterSpacing = 2.sp,
        )
    }
}

/**
 * Both animations share one infinite transition and the same 2000 ms linear reverse cycle, so size
 * and opacity pulse in step (shrink and fade, then back) over a 4000 ms round trip.
 */
@Composable
private fun PulsingDot(active: Boolean, size: Dp) {
    val transition = rememberInfiniteTransition(label = "pulse")
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (active) 0.85f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseScale",
    )
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (active) 0.5f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseAlpha",
    )
    // scale comes after size, so the layout slot stays fixed at the given size and only the drawn
    // circle shrinks; the alpha is applied to the fill colour rather than to the whole box.
    Box(
        modifier =
            Modifier
                .size(size)
                .scale(scale)
                .clip(CircleShape)
                .background(CheckpointColors.green.copy(alpha = alpha)),
    )
}

/**
 * Rounded card container used by every card on the screen; the caller's modifier comes before the
 * built-in chain, so its effects are applied before the width, shadow and clip.
 */
@Composable
private fun GlassPanel(
    modifier: Modifier = Modifier,
    borderColor: Color = CheckpointColors.borderGreen,
    content: @Composable () -> Unit,
) {
    // shadow is placed before clip so the shadow is drawn outside the rounded shape instead of
    // being cut off, and padding is last so content sits inside the border.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 20.dp,
                    shape = RoundedCornerShape(24.dp),
                    ambientColor = Color.Black.copy(alpha = 0.45f),
                )
                .clip(RoundedCornerShape(24.dp))
                .background(CheckpointColors.panel)
                .border(1.dp, borderColor, RoundedCornerShape(24.dp))
                .padding(horizontal = 18.dp, vertical = 20.dp),
    ) {
        content()
    }
}

/**
 * Token entry form; it only reports edits and the load tap upward and holds no state of its own.
 */
@Composable
private fun AssignmentSetupCard(
    tokenInput: String,
    onTokenChange: (String) -> Unit,
    onLoad: () -> Unit,
    isDebugBuild: Boolean,
) {
    GlassPanel {
        Text(
            text = "LOAD ASSIGNMENT",
            style = MaterialTheme.typography.labelSmall,
            color = CheckpointColors.textMuted,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Paste your tracking token to start continuous GPS for this load.",
            style = MaterialTheme.typography.bodyMedium,
            color = CheckpointColors.textMuted,
        )
        // The debug hint is only shown when the state marks the build as debug, and it reads the
        // test load number from BuildConfig.
        if (isDebugBuild) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text =
                    "Debug build — test load ${BuildConfig.DEBUG_TEST_LOAD_NUMBER} auto-loads " +
                        "when the dev token endpoint is reachable.",
                style = MaterialTheme.typography.bodySmall,
                color = CheckpointColors.green,
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        val fieldColors =
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = CheckpointColors.textPrimary,
                unfocusedTextColor = CheckpointColors.textPrimary,
                focusedBorderColor = CheckpointColors.green,
                unfocusedBorderColor = Color(0xFF334155),
                focusedLabelColor = CheckpointColors.green,
                unfocusedLabelColor = CheckpointColors.textMuted,
                cursorColor = CheckpointColors.green,
            )
        // onValueChange goes straight to the caller, so what is displayed is the trimmed value the
        // caller stored, not the raw keystrokes.
        OutlinedTextField(
            value = tokenInput,
            onValueChange = onTokenChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tracking token") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = fieldColors,
        )
        Spacer(modifier = Modifier.height(14.dp))
        // The button is always enabled, so onLoad can be called with whatever tokenInput holds,
        // including an empty string.
        GradientActionButton(
            text = "Load assignment",
            gradient =
                Brush.linearGradient(
                    listOf(CheckpointColors.greenDark, CheckpointColors.cyan),
                ),
            enabled = true,
            onClick = onLoad,
        )
    }
}

/**
 * Every field is nullable and each optional row is left out rather than shown blank, except the
 * load heading, which falls back to a dash.
 */
@Composable
private fun LoadInfoCard(
    loadNumber: String?,
    loadLabel: String?,
    carrier: String?,
    nextStop: String?,
    pingIntervalSeconds: Int?,
) {
    GlassPanel {
        // A 999.dp corner radius exceeds half the pill's height, so the corners clamp and the
        // badge gets fully rounded ends.
        Row(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(CheckpointColors.greenSoft)
                    .border(1.dp, CheckpointColors.borderGreen, RoundedCornerShape(999.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PulsingDot(active = true, size = 6.dp)
            Spacer(modifier = Modifier.width(7.dp))
            Text(
                text = "ACTIVE LOAD",
                style = MaterialTheme.typography.labelSmall,
                color = CheckpointColors.green,
                fontSize = 12.sp,
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "LOAD",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.labelSmall,
            color = CheckpointColors.textMuted,
            textAlign = TextAlign.Center,
        )
        // The load number is preferred, then the label; with both null the headline shows "—".
        Text(
            text = loadNumber ?: loadLabel ?: "—",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineMedium,
            color = CheckpointColors.textPrimary,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
        // Zero or negative intervals are hidden along with null; an interval of 30 shows "GPS
        // every 30s".
        if (pingIntervalSeconds != null && pingIntervalSeconds > 0) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "GPS every ${pingIntervalSeconds}s",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                color = CheckpointColors.infoText,
                textAlign = TextAlign.Center,
            )
        }
        if (carrier != null) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = carrier,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
                color = CheckpointColors.textMuted,
                textAlign = TextAlign.Center,
            )
        }
        // The next-stop panel and its spacer are only added when nextStop is non-null, so no empty
        // box is shown.
        if (nextStop != null) {
            Spacer(modifier = Modifier.height(16.dp))
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(CheckpointColors.panelSoft)
                        .border(1.dp, Color(0x2994A3B8), RoundedCornerShape(18.dp))
                        .padding(15.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column {
                    Text(
                        text = "NEXT STOP",
                        style = MaterialTheme.typography.labelSmall,
                        color = CheckpointColors.amber,
                        fontSize = 10.sp,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = nextStop,
                        style = MaterialTheme.typography.titleMedium,
                        color = CheckpointColors.textPrimary,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
    }
}

/**
 * Border, circle fill, circle outline, dot animation and both texts all switch on the single
 * trackingActive flag.
 */
@Composable
private fun TrackingStatusCard(trackingActive: Boolean) {
    val borderColor =
        if (trackingActive) CheckpointColors.borderGreen else Color(0xFF334155)
    val bgColor =
        if (trackingActive) CheckpointColors.greenSoft else Color(0x14111827)

    GlassPanel(borderColor = borderColor) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                modifier =
                    Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(bgColor)
                        .border(
                            2.dp,
                            if (trackingActive) CheckpointColors.green else Color(0xFF475569),
                            CircleShape,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                PulsingDot(active = trackingActive, size = 14.dp)
            }
            // weight(1f) gives the text column the width left after the 56.dp circle and spacing,
            // so long descriptions wrap instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (trackingActive) "TRACKING ON" else "TRACKING OFF",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (trackingActive) CheckpointColors.green else CheckpointColors.textMuted,
                    fontSize = 12.sp,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text =
                        if (trackingActive) {
                            "Background GPS is active. Dispatch can see your location."
                        } else {
                            "Turn tracking on when you are ready to share live location."
                        },
                    style = MaterialTheme.typography.bodySmall,
                    color = CheckpointColors.textMuted,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * Full-width tappable box with a gradient fill used for both primary buttons; disabled buttons
 * keep their size but swap to a fixed dark gradient and dimmed text.
 */
@Composable
private fun GradientActionButton(
    text: String,
    gradient: Brush,
    enabled: Boolean,
    onClick: () -> Unit,
    height: Dp = 58.dp,
) {
    val disabledGradient =
        Brush.linearGradient(
            listOf(Color(0xFF1E3A2A), Color(0xFF0C2233)),
        )
    // alpha fades the whole button, text included, to 0.55 when disabled; clickable comes after
    // clip so the touch ripple follows the rounded corners, and enabled = false also ignores taps.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(height)
                .alpha(if (enabled) 1f else 0.55f)
                .clip(RoundedCornerShape(18.dp))
                .background(if (enabled) gradient else disabledGradient)
                .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The text size comes from the height: the default 58.dp gives 17sp, and any shorter
        // button gets 16sp.
        Text(
            text = text,
            color = if (enabled) Color.White else CheckpointColors.textDim,
            fontSize = if (height >= 58.dp) 17.sp else 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * The gradient and label both flip on trackingActive, so the one button shows "Turn Tracking On"
 * or "Turn Tracking Off" while calling the same onClick.
 */
@Composable
private fun TrackingToggleButton(
    trackingActive: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val gradient =
        if (trackingActive) {
            Brush.linearGradient(
                listOf(Color(0xFFC2410C), Color(0xFFEA580C)),
            )
        } else {
            Brush.linearGradient(
                listOf(CheckpointColors.greenDark, CheckpointColors.cyan),
            )
        }
    GradientActionButton(
        text = if (trackingActive) "Turn Tracking Off" else "Turn Tracking On",
        gradient = gradient,
        enabled = enabled,
        onClick = onClick,
    )
}

@Composable
private fun WebCheckinLink(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            text = "Confirm pickup / delivery on website",
            color = CheckpointColors.green,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The styling is picked from the message text alone, since the model passes only a string.
 */
@Composable
private fun StatusBanner(message: String) {
    // A case-insensitive substring match means "Location permission DENIED" or "Could not reach
    // server" gets error colours, while a message like "Tracking started" gets info colours.
    val isError =
        message.contains("required", ignoreCase = true) ||
            message.contains("denied", ignoreCase = true) ||
            message.contains("could not", ignoreCase = true)
    Text(
        text = message,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (isError) CheckpointColors.errorSoft else CheckpointColors.infoSoft,
                )
                .border(
                    1.dp,
                    if (isError) Color(0x40EF4444) else Color(0x4038BDF8),
                    RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 18.dp, vertical = 14.dp),
        color = if (isError) CheckpointColors.errorText else CheckpointColors.infoText,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}
