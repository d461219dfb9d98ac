/*
 * Serializable navigation destination with no arguments, declared as one shared data object.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object RecycleBinRoute
