package com.talratia.jalriro.core.navigation

import kotlinx.serialization.Serializable

// ===== Safe Nav Routes =====
@Serializable data object DownloadingRoute
