/*
 * Wraps a suspending load so callers get a Success, or an Error carrying a message, instead of an
 * exception.
 */
package com.talratia.jalriro.core.common

import java.util.concurrent.CancellationException

/** Runs [block], mapping any throwable (except cancellation) into [LoadState.Error]. */
suspend fun <T> loadCatching(block: suspend () -> T): LoadState<T> =
    try {
        LoadState.Success(block())
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation keeps propagating rather than
        // becoming an Error.
        throw e
    } catch (e: Throwable) {
        LoadState.Error(e.message ?: e.javaClass.simpleName)
    }
