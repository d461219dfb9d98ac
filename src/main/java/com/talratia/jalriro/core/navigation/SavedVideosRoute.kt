/*
 * Serializable navigation destination with no arguments, declared as a single data object
 * instance.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SavedVideosRoute
