/*
 * Composables and modifiers that let content adapt to wide screens: width caps that center
 * content, a column count derived from the available width, and a navigation rail that switches
 * between a narrow icon layout and an expanded icon-plus-label layout. The rail builds one entry
 * per item, derives the highlight from the `selected` index, and hands the index back through
 * `onSelect`. Badge counts come from a map keyed by the same index. The rail reads the theme
 * colour scheme and `LocalQtExtras` for dark-mode alpha choices.
 */
package com.talratia.jalriro.core.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.LocalQtExtras
import com.talratia.jalriro.core.designsystem.liquidGlass
import com.talratia.jalriro.core.designsystem.pressable

/**
 * Composables with no provider above them read `COMPACT`.
 */
val LocalWidthClass = compositionLocalOf { WidthClass.COMPACT }
/**
 * True for every width class other than `COMPACT`.
 */
val WidthClass.isWide: Boolean get() = this != WidthClass.COMPACT

/** Кэп контента на широких экранах: по центру, не на всю ширину. */
@Composable
fun MaxWidth(
    max: Dp = 760.dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The outer box takes the full width and centers the capped inner box. On a 1000dp parent with
    // max 760dp, the content is 760dp wide with 120dp of space on each side.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // `widthIn` is applied before `fillMaxWidth`, so the content fills the parent only up to
        // `max` and is start-aligned inside that capped box.
        Box(Modifier.widthIn(max = max).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

/** Сетка с авто-числом колонок от минимальной ширины. */
@Composable
fun BoxWithConstraintsColumns(
    minCell: Dp = 300.dp,
    content: @Composable (columns: Int) -> Unit,
) {
    BoxWithConstraints {
        // The width is divided by the minimum cell width and truncated. A 700dp width gives 2.33,
        // so 2 columns; a 250dp width gives 0, which is raised to 1; anything of 1800dp or more is
        // held at 6.
        val columns = (maxWidth / minCell).toInt().coerceIn(1, 6)
        content(columns)
    }
}

/**
 * Адаптивный nav: средние — узкий rail, wide — развёрнутый rail с подписями.
 */
@Composable
fun QtNavRail(
    items: List<QtNavItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    badges: Map<Int, Int> = emptyMap(),
    expanded: Boolean = false,
    header: @Composable ColumnScope.() -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    val ex = LocalQtExtras.current
    // Order matters here: the outer padding sits outside the glass surface, and `width` sets the
    // glass size itself (224dp or 86dp). `systemBarsPadding` comes after `liquidGlass`, so the
    // surface still draws under the bar insets while the items are kept clear of them.
    Column(
        modifier
            .fillMaxHeight()
            .padding(start = 12.dp, top = 12.dp, bottom = 12.dp)
            .width(if (expanded) 224.dp else 86.dp)
            .liquidGlass(28.dp, elevated = true)
            .systemBarsPadding()
            .padding(horizontal = if (expanded) 12.dp else 8.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = if (expanded) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        header()
        Spacer(Modifier.height(10.dp))
        items.forEachIndexed { i, item ->
            val on = i == selected
            // This is called once per item in list order, so each index keeps its own animated
            // colour. It fades between a primary tint and transparent when the selection moves.
            val bg by animateColorAsState(
                if (on) cs.primary.copy(alpha = if (ex.isDark) 0.24f else 0.16f) else Color.Transparent,
                label = "rail",
            )
            val tint = if (on) cs.primary else cs.onSurfaceVariant
            val shape = RoundedCornerShape(18.dp)
            // Keyed on `onSelect` and the index, so the click lambda passed to `pressable` is
            // rebuilt only when either of them changes.
            val itemClick = remember(onSelect, i) { { onSelect(i) } }

            if (expanded) {
                // wide: иконка + подпись, полная ширина
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(shape)
                        .background(if (on) {
                            // Both branches produce a `Brush`, so one `background` call covers the
                            // two states. A selected item blends its animated tint into a faint
                            // secondary colour.
                            Brush.horizontalGradient(listOf(bg, cs.secondary.copy(alpha = 0.12f)))
                        } else {
                            Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
                        })
                        .then(if (on) Modifier.border(1.dp,
                            Brush.verticalGradient(listOf(Color.White.copy(alpha = if (ex.isDark) 0.32f else 0.8f), cs.primary.copy(alpha = 0.15f))),
                            shape) else Modifier)
                        .pressable(pressScale = 0.97f, onClick = itemClick)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An index missing from `badges` maps to 0, which shows no badge.
                    BadgedIcon(if (on) item.selectedIcon else item.icon, tint, badges[i] ?: 0)
                    Text(item.label, Modifier.padding(start = 14.dp), color = if (on) cs.onSurface else cs.onSurfaceVariant,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge)
                }
            } else {
                // medium: иконка с капсулой + подпись под ней
                Column(
                    Modifier
                        .width(70.dp)
                        .clip(shape)
                        .pressable(pressScale = 0.95f, onClick = itemClick)
                        .padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The capsule behind the icon carries the animated background. The white
                    // outline is added only for the selected item.
                    Box(
                        Modifier
                            .width(56.dp)
                            .height(34.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(bg)
                            .then(if (on) Modifier.border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(16.dp)) else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        BadgedIcon(if (on) item.selectedIcon else item.icon, tint, badges[i] ?: 0)
                    }
                    Text(item.label, Modifier.padding(top = 4.dp), color = if (on) cs.onSurface else cs.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        textAlign = TextAlign.Center, maxLines = 1)
                }
            }
        }
        // The weighted spacer takes all leftover height, pushing `footer` to the bottom of the
        // rail.
        Spacer(Modifier.weight(1f))
        footer()
    }
}

@Composable
private fun BadgedIcon(icon: ImageVector, tint: Color, badge: Int) {
    Box(contentAlignment = Alignment.TopStart) {
        Icon(icon, null, Modifier.size(24.dp), tint = tint)
        // Only positive counts show a badge; zero and negative values show only the icon.
        if (badge > 0) {
            // The 16dp badge plus its 14dp start padding makes the box 30dp wide. The badge
            // therefore sits at x 14–30dp, overlapping the right 10dp of the 24dp icon.
            Box(
                Modifier.align(Alignment.TopEnd).padding(start = 14.dp).size(16.dp)
                    .clip(CircleShape).background(MaterialTheme.colorScheme.error),
                contentAlignment = Alignment.Center,
            ) {
                // Counts above 9 are shown as "9+", so 10 or 250 both read "9+".
                Text(if (badge > 9) "9+" else badge.toString(), color = Color.White,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Боковой отступ, центрирующий контент шириной max; не меньше нуля. */
fun Dp.centeringPadding(max: Dp): Dp = ((this - max) / 2).coerceAtLeast(0.dp)

/**
 * Fill the parent, then `wrapContentWidth` centers the narrower child that follows. The child is
 * capped at `max` and fills up to that cap. A 1000dp parent gives a centered 760dp strip, while a
 * 500dp parent gives the full 500dp.
 */
fun Modifier.readableWidth(max: Dp = 760.dp): Modifier =
    this.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = max).fillMaxWidth()
