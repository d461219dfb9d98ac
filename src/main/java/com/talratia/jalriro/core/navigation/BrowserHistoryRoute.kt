/*
 * Serializable singleton destination key whose navigation passes no data beyond its type.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object BrowserHistoryRoute
