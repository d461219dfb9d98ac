/*
 * Serializable navigation destination without arguments, declared as a single shared data object.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SettingsRoute
