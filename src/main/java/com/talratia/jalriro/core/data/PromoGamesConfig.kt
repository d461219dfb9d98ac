/*
 * Holds the remote-config key names and defaults for the games shelf, a shipped fallback game
 * list, and a parser that turns the games JSON blob into PromoGame models. parse returns null when
 * the blob is unusable, which is different from an empty list where every entry was filtered out.
 * Callers can use that null to fall back to BUILT_IN.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.model.PromoGame
import kotlinx.serialization.json.Json

/**
 * Parses the in-app "my games" shelf shape out of the remote-config blob,
 * plus the shipped defaults used as a fallback.
 */
object PromoGamesConfig {

    /** Remote-config keys this module reads. */
    const val KEY_GAMES = "qt_games"
    const val KEY_TITLE = "qt_games_title"
    const val KEY_ENABLED = "qt_games_enabled"
    const val KEY_REFRESH_HOURS = "qt_games_refresh_hours"

    /** Default poll interval, in hours. */
    const val DEFAULT_REFRESH_HOURS = 24.0

    /** Default shelf header text. */
    const val DEFAULT_TITLE = "Our games"

    /**
     * ignoreUnknownKeys lets the blob carry fields that GamesDoc does not declare without failing
     * the decode, and isLenient accepts relaxed JSON input.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Shipped fallback game list.
     */
    val BUILT_IN: List<PromoGame> = listOf(
        PromoGame(
            id = "arrow",
            name = "Arrow Puzzle: Puzzle Escape",
            packageName = "com.talratia.arrow",
            iconUrl = "https://play-lh.googleusercontent.com/92-fPbbSm080ASr0slQYAkRzoZJe49BHbKsWGAWW-HaWOEK433FVlZjXNywcfg_xuUnMBZQVWsdu6VG2xlKs=s256-rw",
            bannerUrl = "https://play-lh.googleusercontent.com/wuVcRpj6ZwqsUQ-KARBPLQJ4I25kYYZua2-cYE4E1n2c7vCmNS1CPrXJUpHhnyf2FTkjKK2UJEvV51aW2QuJmZQ=w1052-h592-rw",
            tagline = "Tap arrows to clear the maze!",
            genre = "Puzzle",
        ),
    )

    /**
     * Parses the `qt_games` blob. Returns null when it is blank or malformed;
     * otherwise returns the validated, mapped games (possibly empty).
     *
     * Mapping, in order:
     *   - keep only enabled entries with non-blank name + non-blank package
     *   - bannerUrl = banner, or null when blank
     *   - url = url ?: "https://play.google.com/store/apps/details?id=$pkg"
     */
    fun parse(raw: String): List<PromoGame>? {
        // Blank input returns null without decoding, the same result as malformed JSON.
        if (raw.isBlank()) return null
        // runCatching with getOrNull turns any exception thrown while decoding or mapping into
        // null, so a bad blob never throws out of parse.
        return runCatching {
            val doc = json.decodeFromString<GamesDoc>(raw)
            doc.games
                .filter { it.enabled && it.name.isNotBlank() && it.packageName.isNotBlank() }
                .map {
                    PromoGame(
                        id = it.id,
                        name = it.name,
                        packageName = it.packageName,
                        iconUrl = it.icon,
                        bannerUrl = it.banner?.takeIf { b -> b.isNotBlank() },
                        tagline = it.tagline,
                        genre = it.genre,
                        url = it.url?.takeIf { u -> u.isNotBlank() }
                            ?: "https://play.google.com/store/apps/details?id=${it.packageName}",
                    )
                }
        }.getOrNull()
    }
}
