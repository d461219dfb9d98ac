package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Theme settings screen. */
@Serializable
data object ThemeSettingsRoute
