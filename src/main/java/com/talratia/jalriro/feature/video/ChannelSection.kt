/*
 * Gives each channel section a display label, fixed for Home and About and taken from the wrapped
 * tab for tabbed sections.
 */
package com.talratia.jalriro.feature.video

import com.talratia.jalriro.core.model.ChannelTab

/**
 * One section of a channel. Tabbed sections map to a [ChannelTab]; Home and About are special
 * views.
 */
sealed interface ChannelSection {
    val label: String

    data object Home : ChannelSection { override val label = "Home" }

    data class Tab(val tab: ChannelTab) : ChannelSection {
        /**
         * Reads the tab's label through a getter on each access instead of storing a copy.
         */
        override val label: String get() = tab.label
    }

    data object About : ChannelSection { override val label = "About" }
}
