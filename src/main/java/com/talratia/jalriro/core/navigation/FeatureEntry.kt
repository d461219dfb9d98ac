package com.talratia.jalriro.core.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder

// ===== Feature Hook =====
interface FeatureEntry { fun NavGraphBuilder.register(nav: NavController) }
