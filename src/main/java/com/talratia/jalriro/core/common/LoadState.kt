/*
 * The state of a one-shot load that a screen shows: still loading, loaded with its value, or
 * failed with a message for the user.
 */
package com.talratia.jalriro.core.common

sealed interface LoadState<out T> {
    data object Loading : LoadState<Nothing>

    data class Success<T>(val data: T) : LoadState<T>

    data class Error(val message: String) : LoadState<Nothing>
}
