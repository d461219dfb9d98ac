package com.talratia.jalriro.core.extractor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run extractor I/O off the main thread. */
internal suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
