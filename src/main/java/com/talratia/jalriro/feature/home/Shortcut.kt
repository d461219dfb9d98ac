/*
 * File-private shortcut with a title, hint, icon, a colour held as a Long, and an action that
 * receives HomeActions.
 */
package com.talratia.jalriro.feature.home

import androidx.compose.ui.graphics.vector.ImageVector

internal class Shortcut(
    val title: String,
    val hint: String,
    val icon: ImageVector,
    val color: Long,
    val open: (HomeActions) -> Unit
)
