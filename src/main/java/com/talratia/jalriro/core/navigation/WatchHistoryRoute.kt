/*
 * Serializable navigation destination for the watch history, with no arguments, declared as a
 * single data object instance.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Watch history screen. */
@Serializable
data object WatchHistoryRoute
