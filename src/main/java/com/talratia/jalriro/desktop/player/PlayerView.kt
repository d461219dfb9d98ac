/*
 * Renders a DesktopPlayer's video frames, or its artwork when no frame exists, and lays playback
 * controls over them. PlayerView collects the player's state into `s` and reads it for every
 * overlay. It sends keys, taps and double-taps to the player's methods and to the fullscreen
 * callback. Each key press, pointer move or tap stamps `lastMove`, which restarts the auto-hide
 * timer for the controls. Controls and SpeedMenu draw from `s` and write back only through player
 * methods. LineProgress stands apart as a thin progress bar.
 */
package com.talratia.jalriro.desktop.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.talratia.jalriro.core.common.Format
import com.talratia.jalriro.core.designsystem.QtIconButton
import com.talratia.jalriro.core.designsystem.icon.QtIcons

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

/** Draws the current frame, contain-fit, or the artwork when there's no frame. */
@Composable
fun VideoSurface(player: DesktopPlayer, artwork: String?, modifier: Modifier = Modifier) {
    // The tick is read inside the draw lambda below, so a tick change re-runs the draw phase
    // without recomposing this function.
    val frameTick = player.frameTick
    // Whether there is a frame is derived from the tick too, so this function recomposes when the
    // first frame arrives or the frame is cleared, not on every frame.
    val hasFrame by remember(player) { derivedStateOf { frameTick.intValue; player.frame != null } }
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        if (hasFrame) {
            Canvas(Modifier.fillMaxSize()) {
                @Suppress("UNUSED_EXPRESSION") frameTick.intValue // observe for redraw
                // The newest frame is read here, in the draw phase the tick re-runs.
                val frame = player.frame ?: return@Canvas
                // Contain-fit uses the smaller of the two ratios so the whole frame fits, and the
                // black background fills the bars. Example: a 1920×1080 frame on a 1000×1000
                // canvas gives scale min(0.521, 0.926) = 0.521, a 1000×562.5 image, x = 0 and y =
                // 218.75, which rounds to 219.
                val scale = minOf(size.width / frame.width, size.height / frame.height)
                val w = frame.width * scale
                val h = frame.height * scale
                val x = ((size.width - w) / 2).roundToInt()
                val y = ((size.height - h) / 2).roundToInt()
                drawImage(frame, dstOffset = IntOffset(x, y), dstSize = IntSize(w.roundToInt(), h.roundToInt()), filterQuality = FilterQuality.Medium)
            }
        } else if (artwork != null) {
            // Artwork is used only when there is no frame, and is fit inside the box without
            // cropping.
            AsyncImage(model = artwork, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
        }
    }
}

/** The full player surface with auto-hiding controls. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlayerView(
    player: DesktopPlayer,
    modifier: Modifier = Modifier,
    fullscreen: Boolean = false,
    onToggleFullscreen: () -> Unit = {},
    onRetry: (() -> Unit)? = null,
) {
    val s by player.state.collectAsState()
    var controlsVisible by remember { mutableStateOf(true) }
    // The timestamp itself is an effect key, so writing a new value is enough to restart the hide
    // timer below.
    var lastMove by remember { mutableStateOf(System.currentTimeMillis()) }
    val focus = remember { FocusRequester() }

    // Auto-hide after inactivity while playing; always show while paused.
    LaunchedEffect(lastMove, s.playing) {
        // A change of either key cancels the running delay and starts over. The controls therefore
        // hide 2.8 s after the last activity while playing, and stay shown once paused because the
        // delay is skipped.
        controlsVisible = true
        if (s.playing) { delay(2800); controlsVisible = false }
    }
    // Any failure to take focus is swallowed by runCatching rather than thrown out of the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // focusRequester comes before focusable so the requester is attached to this node's focus
    // target, which is what lets the key handler receive events.
    Box(
        modifier = modifier.background(Color.Black)
            .focusRequester(focus).focusable()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Every key-down counts as activity, even one that falls through unhandled, so
                // pressing any key reveals the controls.
                lastMove = System.currentTimeMillis()
                when (e.key) {
                    Key.Spacebar, Key.K -> player.togglePlay()
                    // One branch serves both keys and then tells them apart: L and J jump 10 s,
                    // the arrow keys 5 s.
                    Key.DirectionRight, Key.L -> player.seekBy(if (e.key == Key.L) 10_000 else 5_000)
                    Key.DirectionLeft, Key.J -> player.seekBy(if (e.key == Key.J) -10_000 else -5_000)
                    // Volume steps by 5 from the value in the current state snapshot.
                    Key.DirectionUp -> player.setVolume(s.volume + 5)
                    Key.DirectionDown -> player.setVolume(s.volume - 5)
                    Key.M -> player.toggleMute()
                    Key.F -> onToggleFullscreen()
                    else -> return@onPreviewKeyEvent false
                }
                // Returning true consumes the key so it is not passed on to other handlers.
                true
            }
            .onPointerEvent(PointerEventType.Move) { lastMove = System.currentTimeMillis() }
            .pointerInput(Unit) {
                // A tap also refreshes `lastMove`, so toggling play by mouse keeps the controls
                // visible for the full delay.
                detectTapGestures(
                    // Tap grabs keyboard focus and toggles play; double-tap toggles fullscreen.
                    onTap = {
                        runCatching { focus.requestFocus() }
                        player.togglePlay(); lastMove = System.currentTimeMillis()
                    },
                    onDoubleTap = { onToggleFullscreen() },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The video surface fills the box and is placed first, so the spinner, play badge, error
        // text and controls all draw on top of it.
        VideoSurface(player, artwork = if (s.isVideo && player.frame != null) null else s.artwork, modifier = Modifier.fillMaxSize())

        // Buffering spinner
        if (s.buffering && s.error == null) {
            // The spinner is suppressed while an error is shown, so the two never overlap in the
            // center.
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(46.dp), color = Color.White, strokeWidth = 3.dp)
        }
        // Big play affordance when paused/ended
        if (!s.playing && !s.buffering && s.error == null) {
            // The badge appears only when paused and not buffering, so it never sits on top of the
            // spinner. After playback ends it shows a refresh icon instead of play.
            Box(
                Modifier.align(Alignment.Center).size(72.dp)
                    .clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(if (s.ended) QtIcons.refresh else QtIcons.play, "Play", tint = Color.White, modifier = Modifier.size(42.dp))
            }
        }
        // Error state, or VLC missing.
        if (s.error != null) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(QtIcons.cloudOff, null, tint = Color.White, modifier = Modifier.size(40.dp))
                // When the player is not available, the install hint replaces the error text. The
                // `!!` holds because this block runs only when `error` is non-null.
                Text(
                    text = if (!player.available) "Install VLC (videolan.org) to play videos here" else s.error!!,
                    color = Color.White, modifier = Modifier.padding(top = 10.dp),
                )
                // Retry is offered only when a callback was given and the player is available,
                // because retrying cannot help when the player is unavailable.
                if (onRetry != null && player.available) {
                    Text(
                        "Try again", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 10.dp).clip(RoundedCornerShape(8.dp))
                            .pointerInput(Unit) { detectTapGestures(onTap = { onRetry() }) }.padding(8.dp),
                    )
                }
            }
        }

        // Controls overlay
        AnimatedVisibility(
            visible = controlsVisible || !s.playing,
            enter = fadeIn(), exit = fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            // The overlay's visibility also includes `!s.playing`, so the controls stay up
            // whenever playback is paused, whatever the timer did.
            Controls(player, s, fullscreen, onToggleFullscreen)
        }
    }
}

/**
 * Draws the seek slider above a button row. The slider works in a 0..1 fraction of the duration.
 */
@Composable
private fun Controls(player: DesktopPlayer, s: DesktopPlayback, fullscreen: Boolean, onToggleFullscreen: () -> Unit) {
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableFloatStateOf(0f) }
    // A floor of 1 keeps the division and the seek math finite when the duration is still 0. The
    // slider is disabled in that case anyway.
    val duration = s.durationMs.coerceAtLeast(1)
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f))))
            .padding(horizontal = 12.dp).padding(top = 28.dp, bottom = 6.dp),
    ) {
        // While dragging, the thumb follows `dragValue` instead of the live position, so position
        // updates do not pull it back. The seek is sent only on release. Example: releasing at
        // 0.25 of a 240000 ms track calls seekTo(60000).
        Slider(
            value = if (dragging) dragValue else (s.positionMs.toFloat() / duration).coerceIn(0f, 1f),
            onValueChange = { dragging = true; dragValue = it },
            onValueChangeFinished = { player.seekTo((dragValue * duration).toLong()); dragging = false },
            enabled = s.durationMs > 0,
            modifier = Modifier.fillMaxWidth().height(24.dp),
            colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color(0xFFFF0033), inactiveTrackColor = Color.White.copy(alpha = 0.3f)),
        )
        // Tiered controls for narrow windows: the volume slider needs 520dp, the seek pair 380dp.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // These width tiers decide which optional controls fit. Below 380dp only play, mute,
            // time, speed and fullscreen remain.
            val roomy = maxWidth >= 520.dp
            val seekButtons = maxWidth >= 380.dp
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                QtIconButton(if (s.playing) QtIcons.pause else QtIcons.play, if (s.playing) "Pause" else "Play", player::togglePlay, tint = Color.White)
                if (seekButtons) {
                    QtIconButton(QtIcons.replay10, "Back 10 seconds", { player.seekBy(-10_000) }, tint = Color.White, size = 40.dp)
                    QtIconButton(QtIcons.forward10, "Forward 10 seconds", { player.seekBy(10_000) }, tint = Color.White, size = 40.dp)
                }
                // The off icon appears for both an explicit mute and a volume of 0.
                QtIconButton(if (s.muted || s.volume == 0) QtIcons.volumeOff else QtIcons.volumeUp, "Mute", player::toggleMute, tint = Color.White, size = 40.dp)
                if (roomy) {
                    // The volume slider reads 0 while muted. Dragging it maps 0..1 to 0..100 with
                    // rounding, so 0.437 sets 44.
                    Slider(
                        value = if (s.muted) 0f else s.volume / 100f,
                        onValueChange = { player.setVolume((it * 100).roundToInt()) },
                        modifier = Modifier.width(96.dp).height(24.dp),
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.3f)),
                    )
                }
                Text(
                    "${Format.durationMs(s.positionMs)} / ${Format.durationMs(s.durationMs)}",
                    color = Color.White, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 8.dp),
                )
                // The weighted spacer takes the leftover width and pushes the speed selector and
                // fullscreen button to the right edge.
                Spacer(Modifier.weight(1f))
                // Speed selector
                SpeedMenu(s.speed, player::setSpeed)
                QtIconButton(if (fullscreen) QtIcons.fullscreenExit else QtIcons.fullscreen, "Full screen", onToggleFullscreen, tint = Color.White)
            }
        }
    }
}

/**
 * Shows the current speed as a tappable label that opens a fixed list of speeds. It holds only its
 * own open flag and reports the chosen speed through `onSelect`.
 */
@Composable
private fun SpeedMenu(speed: Float, onSelect: (Float) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Text(
            if (speed == 1f) "1x" else "${speed}x",
            color = Color.White, style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).pointerInput(Unit) { detectTapGestures(onTap = { open = true }) }.padding(10.dp),
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking an entry calls `onSelect` first and then closes the menu. The label updates
            // only once the caller passes the new speed back in.
            listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f).forEach { v ->
                DropdownMenuItem(text = { Text(if (v == 1f) "Normal" else "${v}x") }, onClick = { onSelect(v); open = false })
            }
        }
    }
}

/** Slim progress line filled up to [fraction]. */
@Composable
fun LineProgress(fraction: Float, modifier: Modifier = Modifier) {
    // Draws the full track at 25% alpha, then the filled part over it. The fraction is clamped to
    // 0..1, so 0.4 on a 300px-wide bar fills 120px and values outside the range never overflow the
    // track.
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier.height(2.dp)) {
        drawRect(color.copy(alpha = 0.25f))
        drawRect(color, size = androidx.compose.ui.geometry.Size(size.width * fraction.coerceIn(0f, 1f), size.height))
    }
}
