/*
 * Routes platform back and search-focus requests into in-app handling and navigation.
 */
package com.talratia.jalriro.desktop

import androidx.navigation.NavHostController
import com.talratia.jalriro.core.navigation.SearchRoute
import com.talratia.jalriro.core.ui.DesktopBack

/**
 * Holds shell-level hooks that the platform can trigger — back navigation and
 * focus-search.
 *
 * The `back()` handler is a two-tier chain: first it asks [DesktopBack], and only if
 * that did not handle it does it pop the navigation back stack.
 */
class ShellState {
    internal var nav: NavHostController? = null

    /**
     * Returns true when the press was consumed; DesktopBack always gets first refusal.
     */
    fun back(): Boolean {
        if (DesktopBack.dispatch()) return true
        val n = nav ?: return false
        // Checking the previous entry keeps the start destination from being popped.
        return if (n.previousBackStackEntry != null) n.popBackStack() else false
    }

    fun focusSearch() {
        nav?.navigate(SearchRoute()) { launchSingleTop = true }
    }
}
