/*
 * Renders the mood at a lazy row index as a chip; the item is cast from the shared list to Mood,
 * and the chip is selected when the UI state's mood equals that index.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talratia.jalriro.core.designsystem.QtChip

class MusicHomeMoodItem(private val items: List<Any?>, private val vm: MusicViewModel, private val uiState: State<*>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index] as Mood
        // remember keyed on vm and index keeps one click handler per chip across recompositions.
        QtChip(label = m.label, selected = musicHomeUi(uiState).mood == index, onClick = remember(vm, index) { MusicHomeSelectMood(vm, index) })
    }
}
