/*
 * Holds a promotional games list in a user preferences node and publishes it as a StateFlow,
 * seeded at construction from the cached or built-in list. refreshIfDue compares the stored fetch
 * time with the stored interval and may launch one background fetch. fetch posts a single Remote
 * Config REST request and returns its entries. The coroutine then validates qt_games, writes every
 * setting to prefs and republishes through cached(). The visit counter is read and bumped in init
 * before state is built, so cached() can rotate the list on each launch.
 */
package com.talratia.jalriro.core.data

import com.talratia.jalriro.core.common.QtLog
import com.talratia.jalriro.core.model.PromoGames
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Desktop games repository backed by java.util.prefs. Starts from the cached
 * or built-in games list and refreshes it from Firebase Remote Config over REST.
 */
class DesktopGamesRepository(
    private val client: OkHttpClient,
) : GamesRepository {

    private val prefs: Preferences = Preferences.userRoot().node("com/talratia/jalriro/promo_games")
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope; IO suits the blocking
     * execute() call inside fetch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val visit: Int
    init {
        // visit keeps the count from before this launch, so the first launch rotates by 0.
        visit = prefs.getInt(VISITS, 0)
        prefs.putInt(VISITS, visit + 1)
    }

    /**
     * Must stay below the init block; if it came first, visit would still read 0 when cached()
     * runs here.
     */
    private val state = MutableStateFlow(cached())
    override val games: StateFlow<PromoGames> = state.asStateFlow()

    /**
     * Stops overlapping launches while a fetch is in flight; the finally below clears it on every
     * exit path, early returns included.
     */
    @Volatile private var fetching = false

    override fun refreshIfDue() {
        val hours = prefs.getFloat(REFRESH_HOURS, 24f).coerceAtLeast(0f)
        val age = System.currentTimeMillis() - prefs.getLong(FETCHED_AT, 0L)
        // Due when nothing is cached, when the clock has gone backwards (negative age), or when
        // age reaches the interval: 24 hours gives 86,400,000 ms, and 0 hours makes every call
        // due.
        val due = prefs.get(GAMES_JSON, null) == null ||
            (age < 0 || age >= (hours * 3_600_000f).toLong())
        if (!due || fetching) return
        // Without usable firebase properties no fetch ever starts, and fetching stays false.
        val fb = firebase ?: return
        fetching = true
        scope.launch {
            try {
                val entries = fetch(fb) ?: return@launch
                val json = entries["qt_games"] ?: ""
                // A missing or unparsable qt_games writes nothing, so the old list and timestamp
                // stay and the next call tries again.
                if (PromoGamesConfig.parse(json) == null) return@launch
                prefs.put(GAMES_JSON, json)
                prefs.put(TITLE, entries["qt_games_title"].orEmpty().ifBlank { "Our games" })
                // toBooleanStrictOrNull accepts only "true" or "false"; any other text enables the
                // list.
                prefs.putBoolean(ENABLED, entries["qt_games_enabled"]?.toBooleanStrictOrNull() ?: true)
                // A missing, non-numeric or non-positive value falls back to 24 hours.
                val remoteHours = entries["qt_games_refresh_hours"]?.toFloatOrNull()?.takeIf { it > 0f } ?: 24f
                prefs.putFloat(REFRESH_HOURS, remoteHours)
                prefs.putLong(FETCHED_AT, System.currentTimeMillis())
                state.value = cached()
            } finally {
                fetching = false
            }
        }
    }

    /** One REST Remote Config fetch keyed by the per-install instance id; null on any failure. */
    private fun fetch(fb: Properties): Map<String, String>? {
        return try {
            // Created once and reused for every later fetch: 32 hex characters, a UUID without
            // dashes.
            val instanceId = prefs.get(INSTANCE, null) ?: UUID.randomUUID().toString().replace("-", "").also {
                prefs.put(INSTANCE, it)
            }
            val body = buildJsonObject {
                put("appInstanceId", instanceId)
                put("appId", fb.getProperty("appId"))
                put("languageCode", Locale.getDefault().toLanguageTag())
                put("countryCode", Locale.getDefault().country)
                put("sdkVersion", "22.0.0")
            }.toString()
            val url = "https://firebaseremoteconfig.googleapis.com/v1/projects/" +
                "${fb.getProperty("projectNumber")}/namespaces/firebase:fetch?key=${fb.getProperty("apiKey")}"
            val req = Request.Builder()
                .url(url)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    QtLog.w(TAG, "Games fetch failed: HTTP ${resp.code}")
                    return null
                }
                val text = resp.body.string()
                val entries = Json.parseToJsonElement(text).jsonObject["entries"]?.jsonObject
                    ?: return emptyMap()
                // jsonPrimitive throws on a nested value; the catch below turns that into null.
                entries.mapValues { it.value.jsonPrimitive.content }
            }
        } catch (e: Throwable) {
            QtLog.w(TAG, "Games fetch failed", e)
            null
        }
    }

    private fun cached(): PromoGames {
        // A disabled list returns early, before the stored JSON is read.
        if (!prefs.getBoolean(ENABLED, true)) return PromoGames(games = emptyList())
        val json = prefs.get(GAMES_JSON, null)
        // Stored JSON that no longer parses falls back to the built-in list.
        val games = if (json != null) PromoGamesConfig.parse(json) ?: PromoGamesConfig.BUILT_IN
        else PromoGamesConfig.BUILT_IN
        val title = prefs.get(TITLE, null) ?: "Our games"
        if (games.isEmpty()) return PromoGames(title, emptyList())
        // Rotate by the visit count so each launch starts at a different game.
        val shift = visit % games.size
        // With 5 games and visit 7, shift is 2 and the order becomes g2, g3, g4, g0, g1.
        return PromoGames(title, games.drop(shift) + games.take(shift))
    }

    /**
     * Read once, on first access; null when the resource is absent or its apiKey is blank.
     */
    private val firebase: java.util.Properties? by lazy {
        javaClass.classLoader.getResourceAsStream("firebase.properties")?.use { stream ->
            java.util.Properties().apply { load(stream) }
        }?.takeIf { !it.getProperty("apiKey").isNullOrBlank() }
    }

    private companion object {
        const val TAG = "PromoGames"
        const val GAMES_JSON = "games_json"
        const val TITLE = "title"
        const val ENABLED = "enabled"
        const val REFRESH_HOURS = "refresh_hours"
        const val FETCHED_AT = "fetched_at"
        const val VISITS = "visits"
        const val INSTANCE = "instance"
    }
}
