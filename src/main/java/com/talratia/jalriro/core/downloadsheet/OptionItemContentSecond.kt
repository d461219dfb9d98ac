/*
 * Does the same as OptionItemContentFirst, under its own group keys. It composes one download
 * option row, chosen by index, through OptionRow. The remembered click handler stores the option's
 * id in the shared selectedIdDelegate state. It is recreated only when that state object or the
 * option instance changes.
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

class OptionItemContentSecond(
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
      // Slots whose bits are zero are checked here: scope adds 4 when changed or 2 when not, and
      // index adds 32 or 16.
      if ((changed and 6) == 0) {
         dirty = dirty or (if (composer.changed(scope)) 4 else 2)
      }

      if ((changed and 48) == 0) {
         dirty = dirty or (if (composer.changed(index)) 32 else 16)
      }

      // The body is skipped, and the earlier output kept, only when the masked flags report
      // unchanged inputs.
      if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
         if (isTraceInProgress()) {
            traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
         }

         // The cast fails with ClassCastException when the item at index is not a DownloadOption.
         val option = items.get(index) as DownloadOption
         composer.startReplaceGroup(485417076)
         sourceInformation(composer, "CN(it)*225@12730L22,225@12688L64:DownloadSheetHost.kt#i0nivc")
         // Compares ids rather than instances, so a rebuilt option with the same id stays
         // selected.
         val isSelected = option.id == selected?.id
         sourceInformationMarkerStart(composer, -261434747, "CC(remember):DownloadSheetHost.kt#9igjgp")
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
