/*
 * Describes which media items a batch action applies to: either every item or an explicit list.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.MediaItem

sealed interface BatchScope {
    data object All : BatchScope

    data class Selected(val items: List<MediaItem>) : BatchScope
}
