package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Storage cleaner. */
@Serializable
data object StorageCleanRoute
