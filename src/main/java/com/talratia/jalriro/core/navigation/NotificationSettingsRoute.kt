/*
 * Serializable argument-free destination; a data object gives it one shared instance and readable
 * toString.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object NotificationSettingsRoute
