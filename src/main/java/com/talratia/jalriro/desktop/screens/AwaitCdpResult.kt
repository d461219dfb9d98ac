/*
 * Suspends until the given pending DevTools reply completes, then returns its JSON object, which
 * may be null.
 */
package com.talratia.jalriro.desktop.screens

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

private suspend fun awaitCdpResult(deferred: CompletableDeferred<JsonObject?>): JsonObject? {
    return deferred.await()
}
