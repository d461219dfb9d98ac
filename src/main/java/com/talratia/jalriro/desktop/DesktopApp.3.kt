/*
 * Draws the desktop app's bottom tab bar: it walks the shared tabs list, renders one
 * icon-and-label column per entry, and hands the tapped index back through onSelect, so the caller
 * owns the selection and passes it in again as selected.
 */
package com.talratia.jalriro.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.talratia.jalriro.core.designsystem.liquidGlass
import com.talratia.jalriro.core.designsystem.pressable

// ─────────────────────── Bottom navigation (liquid-glass pill) ───────────────────────

// Liquid-glass pill, no indicator dot. Each tab lifts on press and reports its index.
@Composable
private fun BottomBar(selected: Int, onSelect: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The padding before liquidGlass spaces the glass shape from the screen edges, while the
    // padding after it sits inside the glass, around the tabs.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp).liquidGlass(24.dp, highlight = true).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the second part of each pair is used, and the position i identifies the tab, so
        // reordering tabs changes which index selects it.
        tabs.forEachIndexed { i, (_, item) ->
            val on = i == selected
            // Clipping precedes pressable, so whatever pressable draws stays within the 16 dp
            // rounded shape.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .pressable(onClick = { onSelect(i) })
                    .padding(horizontal = 18.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // contentDescription is null because the label below already names the tab.
                Icon(
                    imageVector = if (on) item.selectedIcon else item.icon, contentDescription = null,
                    tint = if (on) cs.primary else cs.onSurfaceVariant,
                )
                Text(item.label, color = if (on) cs.onSurface else cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
