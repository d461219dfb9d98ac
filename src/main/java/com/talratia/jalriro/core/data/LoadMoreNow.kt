package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Runs the first two tasks in parallel and waits for all of their results. */
suspend fun CoroutineScope.loadMoreNow(m: ForYouFeed.More): List<List<MediaItem>> =
    m.tasks.take(2).map { t -> async { t() } }.awaitAll()
