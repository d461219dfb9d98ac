/*
 * Renders one row of a lazy list of download options: it takes the item at index and passes it to
 * OptionRow with a selection flag and a click handler. The handler writes the option's id into
 * selectedIdDelegate, the state shared with the code that composes the list, so a tap changes
 * which row matches on a later pass. The handler is remembered across recompositions and rebuilt
 * only when that state object or the option instance changes.
 */
package com.talratia.jalriro.core.downloadsheet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talratia.jalriro.core.model.DownloadOption

class OptionItemContentFirst(
    private val items: List<Any?>,
    private val all: Boolean,
    private val selected: DownloadOption?,
    private val selectedIdDelegate: MutableState<String?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
    override fun invoke(
      scope: LazyItemScope,
      index: Int,
      composer: Composer,
      changed: Int
    ) {
      sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
      var dirty = changed
      // When the caller left a slot's bits at zero, the argument is compared here: scope sets 4 if
      // changed or 2 if not, and index sets 32 or 16.
      if ((changed and 6) == 0) {
         dirty = dirty or (if (composer.changed(scope)) 4 else 2)
      }

      if ((changed and 48) == 0) {
         dirty = dirty or (if (composer.changed(index)) 32 else 16)
      }

      // Runs the body unless the masked flags say the inputs are unchanged; otherwise the else
      // branch keeps the previous output.
      if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
         if (isTraceInProgress()) {
            traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
         }

         // Throws ClassCastException if the item at index is not a DownloadOption.
         val option = items.get(index) as DownloadOption
         composer.startReplaceGroup(303848267)
         sourceInformation(composer, "CN(it)*221@12436L22,221@12394L64:DownloadSheetHost.kt#i0nivc")
         // Selection is matched by id, so an option with an equal id from a fresh list still
         // counts as selected.
         val isSelected = option.id == selected?.id
         sourceInformationMarkerStart(composer, -960028466, "CC(remember):DownloadSheetHost.kt#9igjgp")
         // Reuse the remembered click handler unless the state or the option changed
         val invalid = composer.changed(selectedIdDelegate) or composer.changedInstance(option)
         val cached = composer.rememberedValue()
         val onClick: () -> Unit
         if (!invalid && cached !== Composer.Empty) {
            @Suppress("UNCHECKED_CAST")
            onClick = cached as () -> Unit
         } else {
            onClick = { selectedIdDelegate.value = option.id }
            composer.updateRememberedValue(onClick)
         }
         sourceInformationMarkerEnd(composer)
         OptionRow(option, all, isSelected, onClick, composer, 14 and ((14 and dirty) shr 3))
         composer.endReplaceGroup()
         if (isTraceInProgress()) {
            traceEventEnd()
         }
      } else {
         composer.skipToGroupEnd()
      }
   }
}
