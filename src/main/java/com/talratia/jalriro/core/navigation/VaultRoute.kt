package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

/** Vault screen. */
@Serializable
data object VaultRoute
