/*
 * Draws one suggestion row per index for a lazy list, reading the string from items and wiring its
 * taps to the supplied callbacks. isRecent decides both the icons and whether the trailing button
 * calls onForget or onFill. Click lambdas are remembered per suggestion, so recomposition reuses
 * them until the text or a callback changes.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talratia.jalriro.core.designsystem.icon.QtIcons
import com.talratia.jalriro.core.designsystem.pressable

/**
 * Item content for the suggestions list: a pressable row that picks the suggestion, with a
 * trailing button that either forgets a recent query or fills the query field with it.
 */
internal class SuggestionItemContent(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
    private val isRecent: Boolean,
    private val cs: ColorScheme,
    private val onForget: (String) -> Unit,
    private val onFill: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.content(i: Int) {
        val s = items[i]
        // Keyed on onPick and s, so a row that shows different text after the list changes gets a
        // new lambda instead of picking the old string.
        val rowPickAction = remember(onPick, s) { SuggestionPick(onPick, s) }
        Row(
            Modifier
                .fillMaxWidth()
                .pressable(pressedScale = 0.99f, role = null, onClick = rowPickAction)
                .padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (isRecent) QtIcons.History else QtIcons.Search,
                null,
                Modifier.size(20.dp),
                cs.onSurfaceVariant,
            )
            // weight(1f) gives the text all the width left after the icon and the 40dp button, so
            // long queries are cut to one ellipsized line instead of pushing the button out.
            Text(
                text = s,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Recent entries are removed from history; other suggestions are copied into the query field.
            val trailingAction = remember(isRecent, onForget, s, onFill) {
                SuggestionForgetOrFill(isRecent, onForget, s, onFill)
            }
            // A 20dp corner radius on a 40dp box makes the touch area a circle, and clipping keeps
            // the press feedback inside it.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .pressable(pressedScale = 0.85f, onClick = trailingAction),
                contentAlignment = Alignment.Center,
            ) {
                // Labelled, unlike the leading icon, because it names the action the button
                // performs.
                Icon(
                    if (isRecent) QtIcons.Close else QtIcons.NorthWest,
                    contentDescription = if (isRecent) "Remove" else "Fill in",
                    modifier = Modifier.size(18.dp),
                    tint = cs.onSurfaceVariant,
                )
            }
        }
    }
}
