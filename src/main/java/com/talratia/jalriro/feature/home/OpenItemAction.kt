/*
 * Builds a lambda that opens item through actions only when invoked.
 */
package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.MediaItem

private fun invoke(actions: HomeActions, item: MediaItem): () -> Unit = {
    actions.openItem(item)
}
