/*
 * The small building blocks every screen shares, all on Material 3: the filter chip, the round
 * icon button, the screen top bar with back arrow, title, subtitle and actions, the pill-shaped
 * button in filled, tonal and outlined styles, the tinted icon tile, a list row, a text badge, and
 * the height of the bottom bar that scrolling content pads itself by.
 */
package com.talratia.jalriro.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.icon.QtIcons

/** Height of the floating bottom bar; scrolling content adds it to its bottom padding. */
val LocalBottomBarHeight = compositionLocalOf { 0.dp }

/** Pill-shaped filter chip, filled with the primary colour while [selected]. */
@Composable
fun QtChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, maxLines = 1) },
        modifier = modifier,
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = cs.surfaceContainerHigh,
            labelColor = cs.onSurfaceVariant,
            selectedContainerColor = cs.primary,
            selectedLabelColor = cs.onPrimary,
        ),
        border = null,
    )
}

/**
 * Round icon button of [size] with a [background] fill (transparent unless given; some screens
 * name it containerColor) and an icon of [iconSize] in [tint].
 */
@Composable
fun QtIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    containerColor: Color = Color.Transparent,
    background: Color = containerColor,
    size: Dp = 44.dp,
    iconSize: Dp = 22.dp,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(size),
        colors = IconButtonDefaults.iconButtonColors(containerColor = background, contentColor = tint),
    ) {
        Icon(icon, contentDescription, Modifier.size(iconSize))
    }
}

/** [QtIconButton] for callers that name the icon imageVector. */
@Composable
fun QtIconButton(
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    imageVector: ImageVector,
) = QtIconButton(imageVector, contentDescription, onClick, modifier, tint)

/**
 * Screen header: a back arrow when [onBack] is given, the title with an optional subtitle under
 * it, and [actions] at the end.
 */
@Composable
fun QtTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsComponents.emptyRowContent,
) {
    Row(
        modifier.fillMaxWidth().statusBarsPadding().padding(start = 4.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) QtIconButton(QtIcons.arrowBack, "Back", onBack) else Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).padding(start = 4.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        actions()
    }
}

/**
 * Pill-shaped button with an optional leading [icon]: filled with the primary colour, tonal when
 * [secondary], outlined when [outlined].
 */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    outlined: Boolean = false,
    secondary: Boolean = false,
) {
    val content: @Composable RowScope.() -> Unit = {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    when {
        outlined -> OutlinedButton(onClick, modifier, enabled, CircleShape, content = content)
        secondary -> FilledTonalButton(onClick, modifier, enabled, CircleShape, content = content)
        else -> Button(onClick, modifier, enabled, CircleShape, content = content)
    }
}

/** Rounded square tinted with [tint] at low alpha, holding [icon] in [tint]. */
@Composable
fun IconTile(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.primary,
    size: Dp = 40.dp,
) {
    Box(
        modifier.size(size).background(tint.copy(alpha = 0.16f), RoundedCornerShape(size * 0.3f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size * 0.55f), tint = tint)
    }
}

/** Clickable list row: icon tile, title, subtitle and a chevron. */
@Composable
fun ListRow(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = modifier.clickable(onClick = onClick),
        supportingContent = subtitle?.let { { Text(it, maxLines = 2, overflow = TextOverflow.Ellipsis) } },
        leadingContent = { IconTile(icon) },
        trailingContent = { Icon(QtIcons.chevronRight, null) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** Small label on a tonal background, e.g. a quality such as "1080p". */
@Composable
fun Badge(text: String, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    Text(
        text,
        modifier.background(cs.secondaryContainer, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = cs.onSecondaryContainer,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}
