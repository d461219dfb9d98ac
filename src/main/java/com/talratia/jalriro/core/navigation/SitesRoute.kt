package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Sites screen. */
@Serializable
data object SitesRoute
