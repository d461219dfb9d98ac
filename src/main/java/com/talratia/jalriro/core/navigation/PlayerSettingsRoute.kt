/*
 * Serializable argument-free navigation destination, declared as a data object with equality built
 * in.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PlayerSettingsRoute
