/*
 * Serializable singleton route with no arguments, so every navigation produces an identical key.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AboutRoute
