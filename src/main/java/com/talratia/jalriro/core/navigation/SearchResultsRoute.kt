/*
 * Serializable navigation destination carrying the search query string as its only argument.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SearchResultsRoute(val query: String)
