package com.talratia.jalriro.core.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A top-level navigation destination. */
class QtNavItem(val label: String, val icon: ImageVector, val selectedIcon: ImageVector = icon)
