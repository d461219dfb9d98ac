/*
 * Decides whether a chosen download option starts at once or is recorded as clashing with an
 * existing task. When no cut range is set, it suspends on vm.existing(o). A non-null result goes
 * into duplicateDelegate as a pair; otherwise downloadNow runs with the option.
 */
package com.talratia.jalriro.core.downloadsheet

import androidx.compose.runtime.MutableState

import com.talratia.jalriro.core.model.DownloadOption
import com.talratia.jalriro.core.model.DownloadTask

class CheckDuplicate {
   suspend  fun checkDuplicate(vm: DownloadSheetViewModel, o: DownloadOption, downloadNow: Function1<DownloadOption, Unit>, cutDelegate: MutableState<LongRange?>, duplicateDelegate: MutableState<Pair<DownloadTask, DownloadOption>?>) {
      // A cut range skips the lookup for an existing download
      val existing = if (cutDelegate.value != null) null else vm.existing(o)
      if (existing != null) {
         // Records the existing task with the option, and no download is started on this path.
         duplicateDelegate.value = existing to o
      } else {
         downloadNow.invoke(o)
      }
   }
}
