package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Status saver screen. */
@Serializable
data object StatusSaverRoute
