/*
 * Serializable singleton route carrying no parameters, so every instance is the same key.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AppManagerRoute
