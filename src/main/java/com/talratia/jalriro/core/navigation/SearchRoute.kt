/*
 * Serializable destination whose initial text defaults to empty, so no argument is needed.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SearchRoute(val initial: String = "")
