/*
 * The search screen's view model is the YouTube search view model of the Home tab: the same
 * suggestions, history and committed search, registered by searchModule under this name.
 */
package com.talratia.jalriro.feature.search

import com.talratia.jalriro.feature.home.YouTubeSearchViewModel

typealias SearchViewModel = YouTubeSearchViewModel
