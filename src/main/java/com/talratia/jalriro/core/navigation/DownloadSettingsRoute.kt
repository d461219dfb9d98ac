/*
 * Serializable singleton route with no arguments, so one shared instance names the destination.
 */
package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object DownloadSettingsRoute
