/*
 * Modifiers of the app's look: liquidGlass draws a translucent rounded surface (optionally tinted,
 * lit from the top, outlined or raised), pressable makes an element clickable and shrinks it a
 * little while pressed, and shimmer paints the moving sheen of a loading placeholder.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Translucent surface with [radius] corners over whatever is behind it. [tint] washes it with a
 * colour, [highlight] lights its top edge, [border] traces a hairline rim and [elevated] lifts it
 * with a shadow.
 */
fun Modifier.liquidGlass(
    radius: Dp,
    tint: Color = Color.Unspecified,
    border: Boolean = false,
    highlight: Boolean = false,
    elevated: Boolean = false,
): Modifier = composed {
    val cs = MaterialTheme.colorScheme
    val dark = LocalQtExtras.current.isDark
    val shape = RoundedCornerShape(radius)
    var m = if (elevated) Modifier.shadow(12.dp, shape, clip = false) else Modifier
    m = m.clip(shape).background(cs.surfaceContainer.copy(alpha = if (dark) 0.72f else 0.82f))
    if (tint.isSpecified) m = m.background(tint.copy(alpha = if (dark) 0.12f else 0.08f))
    if (highlight) {
        m = m.background(
            Brush.verticalGradient(listOf(Color.White.copy(alpha = if (dark) 0.08f else 0.4f), Color.Transparent)),
        )
    }
    if (border) m = m.border(1.dp, cs.outlineVariant.copy(alpha = 0.6f), shape)
    m
}

/**
 * Clickable that scales the element down to the pressed scale while a press lasts. Screens give
 * that scale as [pressedScale], [scale] or [pressScale]; the last one named wins. A null [role]
 * leaves the element without a button role, and a given [interactionSource] is shared with the
 * caller.
 */
fun Modifier.pressable(
    pressedScale: Float = 0.96f,
    role: Role? = Role.Button,
    interactionSource: MutableInteractionSource? = null,
    scale: Float = pressedScale,
    pressScale: Float = scale,
    onClick: () -> Unit,
): Modifier = composed {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val s by animateFloatAsState(if (pressed) pressScale else 1f, spring(stiffness = 800f), label = "pressable")
    graphicsLayer { scaleX = s; scaleY = s }
        .clickable(interactionSource = source, indication = LocalIndication.current, role = role, onClick = onClick)
}

/** Loading sheen: a lighter band sweeping left to right over the container colour. */
fun Modifier.shimmer(): Modifier = composed {
    val cs = MaterialTheme.colorScheme
    val base = cs.surfaceContainerHigh
    val light = cs.surfaceContainerHighest
    val t = rememberInfiniteTransition(label = "shimmer")
    val p by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1100, easing = LinearEasing)), label = "shimmer")
    drawBehind {
        val x = -size.width + 2 * size.width * p
        drawRect(Brush.linearGradient(listOf(base, light, base), Offset(x, 0f), Offset(x + size.width, size.height)))
    }
}
