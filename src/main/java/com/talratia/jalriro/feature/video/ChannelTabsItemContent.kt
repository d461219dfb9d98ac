/*
 * Draws one entry of a channel tab strip inside a lazy list. The index picks a section from items,
 * and comparing it with current decides the styling. Tapping calls onSelect with that section.
 * This class only reads current and never changes it, so a different tab is highlighted only after
 * the caller supplies a new current.
 */
package com.talratia.jalriro.feature.video

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.pressable

class ChannelTabsItemContent(
    private val items: List<ChannelSection>,
    private val current: ChannelSection?,
    private val onSelect: (ChannelSection) -> Unit,
    private val colorScheme: ColorScheme,
    private val brand: Brush,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Uses ChannelSection equality, so any entry equal to current is styled as active.
        val active = s == current
        // Moves between 0 and 24 dp whenever active flips, so the underline grows in on selection
        // and shrinks out on deselection.
        val bar by animateDpAsState(if (active) 24.dp else 0.dp, label = "tab")
        // Remembered so the click lambda keeps its identity across recompositions until onSelect
        // or the section changes.
        val select = remember(onSelect, s) { { onSelect(s) } }
        // Clipping comes before pressable, so its area takes the 12 dp rounded shape. Padding
        // comes after it, so the padded region is tappable too.
        Column(
            Modifier.clip(RoundedCornerShape(12.dp)).pressable(pressedScale = 0.94f, onClick = select).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The active tab uses onSurface with ExtraBold and others use onSurfaceVariant with
            // Medium, so selection shows before the bar finishes animating.
            Text(
                s.label,
                color = if (active) colorScheme.onSurface else colorScheme.onSurfaceVariant,
                fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Medium,
                style = MaterialTheme.typography.titleSmall,
            )
            // Underline bar whose width animates in for the selected tab.
            Box(
                Modifier.padding(top = 6.dp).width(bar).height(3.dp).clip(RoundedCornerShape(50)).background(brand),
            )
        }
    }
}
