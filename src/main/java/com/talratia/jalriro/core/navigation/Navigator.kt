/*
 * Navigates to a route object but reuses the destination already on top rather than stacking a
 * duplicate.
 */
package com.talratia.jalriro.core.navigation

import androidx.navigation.NavController

fun NavController.navigateSingle(route: Any) {
    navigate(route) { launchSingleTop = true }
}
