/*
 * Serializable navigation destination of the watch-history screen, without arguments, declared as a
 * single shared data object.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object WatchHistoryRoute
