/*
 * Argument-free serializable route; the data object equals and prints itself as its name.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object BookmarksRoute
