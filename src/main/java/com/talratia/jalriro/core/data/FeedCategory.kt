/*
 * Lists the feed tabs, each pairing a display label with a search query string; FOR_YOU and
 * SUBSCRIPTIONS carry a null query instead.
 */
package com.talratia.jalriro.core.data

/**
 * Feed categories with their display label and search query.
 */
enum class FeedCategory(val label: String, val query: String?) {
    FOR_YOU("For you", null),
    SUBSCRIPTIONS("Subscriptions", null),
    MUSIC("Music", "new music video"),
    GAMING("Gaming", "gaming"),
    NEWS("News", "news today"),
    SPORTS("Sports", "sports highlights"),
    LEARNING("Learning", "explained"),
    COMEDY("Comedy", "comedy"),
    TECH("Tech", "tech review"),
    MOVIES("Movies", "movie trailer"),
    FOOD("Food", "recipe"),
    TRAVEL("Travel", "travel vlog"),
    CARS("Cars", "cars review"),
}
