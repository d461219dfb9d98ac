/*
 * Builds 24 dp ImageVectors from SVG-style path strings, each drawn as one path with a solid black
 * fill. The symbol builder takes paths in a 960-unit viewport and the brand builder takes paths in
 * a 24-unit viewport. QtIcons is the app's icon set: the plain geometric glyphs are drawn here with
 * symbol, the rest come from the Material icon packs. BrandIcons holds the site marks drawn with
 * brand, which BrandTile tints on the site's colour.
 */
package com.talratia.jalriro.core.designsystem.icon

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Downloading
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.NorthWest
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.Subscriptions
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.unit.dp

private fun symbol(name: String, d: String): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 960f,
    viewportHeight = 960f,
).apply {
    // Material Symbols path data lies at y -960..0; shift it down into the
    // 960×960 viewport.
    group(translationY = 960f) {
        // The path string is parsed each time the builder runs, so every call produces a fresh
        // vector.
        addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            fill = SolidColor(Color.Black),
        )
    }
}.build()

// Brand glyphs use a 24×24 viewport.
private fun brand(name: String, d: String): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    // Unlike symbol, there is no translation group, so the path coordinates are used as given
    // inside the 24×24 viewport.
    addPath(
        pathData = PathParser().parsePathString(d).toNodes(),
        fill = SolidColor(Color.Black),
    )
}.build()

/**
 * The app's icons. Navigation tabs come in an outlined and a filled (selected) form; the rest use
 * the rounded style.
 */
object QtIcons {
    // Navigation tabs
    val home: ImageVector get() = Icons.Outlined.Home
    val homeFilled: ImageVector get() = Icons.Filled.Home
    val library: ImageVector get() = Icons.Outlined.VideoLibrary
    val libraryFilled: ImageVector get() = Icons.Filled.VideoLibrary
    val settings: ImageVector get() = Icons.Outlined.Settings
    val settingsFilled: ImageVector get() = Icons.Filled.Settings

    // Geometric glyphs drawn here, in Material Symbols' 960-unit grid
    val add: ImageVector by lazy { symbol("Add", "M440-440H200v-80h240v-240h80v240h240v80H520v240h-80v-240Z") }
    val close: ImageVector by lazy {
        symbol("Close", "M256-200l-56-56 224-224-224-224 56-56 224 224 224-224 56 56-224 224 224 224-56 56-224-224-224 224Z")
    }
    val check: ImageVector by lazy { symbol("Check", "M382-240 154-468l57-57 171 171 367-367 57 57-424 424Z") }
    val play: ImageVector by lazy { symbol("Play", "M320-200v-560l440 280-440 280Z") }
    val pause: ImageVector by lazy { symbol("Pause", "M560-200v-560h160v560H560Zm-320 0v-560h160v560H240Z") }
    val chevronRight: ImageVector by lazy {
        symbol("ChevronRight", "M504-480 320-664l56-56 240 240-240 240-56-56 184-184Z")
    }
    // The inner square runs the other way round, so it stays empty.
    val checkBoxBlank: ImageVector by lazy {
        symbol("CheckBoxBlank", "M120-120v-720h720v720H120Zm80-80h560v-560H200v560Z")
    }

    // Material icons
    val arrowBack: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val bookmark: ImageVector get() = Icons.Rounded.Bookmark
    val bookmarkBorder: ImageVector get() = Icons.Rounded.BookmarkBorder
    val checkBox: ImageVector get() = Icons.Rounded.CheckBox
    val checklist: ImageVector get() = Icons.Rounded.Checklist
    val cloudOff: ImageVector get() = Icons.Rounded.CloudOff
    val delete: ImageVector get() = Icons.Rounded.Delete
    val download: ImageVector get() = Icons.Rounded.Download
    val downloadDone: ImageVector get() = Icons.Rounded.DownloadDone
    val downloading: ImageVector get() = Icons.Rounded.Downloading
    val edit: ImageVector get() = Icons.Rounded.Edit
    val error: ImageVector get() = Icons.Rounded.ErrorOutline
    val folder: ImageVector get() = Icons.Rounded.Folder
    val forward10: ImageVector get() = Icons.Rounded.Forward10
    val fullscreen: ImageVector get() = Icons.Rounded.Fullscreen
    val fullscreenExit: ImageVector get() = Icons.Rounded.FullscreenExit
    val history: ImageVector get() = Icons.Rounded.History
    val inbox: ImageVector get() = Icons.Rounded.Inbox
    val libraryMusic: ImageVector get() = Icons.Rounded.LibraryMusic
    val link: ImageVector get() = Icons.Rounded.Link
    val lock: ImageVector get() = Icons.Rounded.Lock
    val moreVert: ImageVector get() = Icons.Rounded.MoreVert
    val movie: ImageVector get() = Icons.Rounded.Movie
    val musicNote: ImageVector get() = Icons.Rounded.MusicNote
    val northWest: ImageVector get() = Icons.Rounded.NorthWest
    val notifications: ImageVector get() = Icons.Rounded.Notifications
    val openInNew: ImageVector get() = Icons.AutoMirrored.Rounded.OpenInNew
    val person: ImageVector get() = Icons.Rounded.Person
    val playlistAdd: ImageVector get() = Icons.AutoMirrored.Rounded.PlaylistAdd
    val playlistPlay: ImageVector get() = Icons.AutoMirrored.Rounded.PlaylistPlay
    val public: ImageVector get() = Icons.Rounded.Public
    val refresh: ImageVector get() = Icons.Rounded.Refresh
    val replay10: ImageVector get() = Icons.Rounded.Replay10
    val search: ImageVector get() = Icons.Rounded.Search
    val selectAll: ImageVector get() = Icons.Rounded.SelectAll
    val share: ImageVector get() = Icons.Rounded.Share
    val shuffle: ImageVector get() = Icons.Rounded.Shuffle
    val subscriptions: ImageVector get() = Icons.Rounded.Subscriptions
    val sync: ImageVector get() = Icons.Rounded.Sync
    val volumeOff: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeOff
    val volumeUp: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeUp

    // Capitalised names some screens use for the same icons; their getters need other JVM names.
    @get:JvmName("ArrowBackAlias") val ArrowBack get() = arrowBack
    @get:JvmName("BookmarkAlias") val Bookmark get() = bookmark
    @get:JvmName("BookmarkBorderAlias") val BookmarkBorder get() = bookmarkBorder
    @get:JvmName("CheckAlias") val Check get() = check
    @get:JvmName("ChecklistAlias") val Checklist get() = checklist
    @get:JvmName("CloseAlias") val Close get() = close
    @get:JvmName("CloudOffAlias") val CloudOff get() = cloudOff
    @get:JvmName("DownloadAlias") val Download get() = download
    @get:JvmName("HistoryAlias") val History get() = history
    @get:JvmName("InboxAlias") val Inbox get() = inbox
    @get:JvmName("LockAlias") val Lock get() = lock
    @get:JvmName("NorthWestAlias") val NorthWest get() = northWest
    @get:JvmName("NotificationsAlias") val Notifications get() = notifications
    @get:JvmName("OpenInNewAlias") val OpenInNew get() = openInNew
    @get:JvmName("PlayAlias") val Play get() = play
    @get:JvmName("PlaylistAddAlias") val PlaylistAdd get() = playlistAdd
    @get:JvmName("PublicAlias") val Public get() = public
    @get:JvmName("RefreshAlias") val Refresh get() = refresh
    @get:JvmName("SearchAlias") val Search get() = search
    @get:JvmName("ShuffleAlias") val Shuffle get() = shuffle
}

/**
 * Site marks, drawn in a 24-unit grid as one filled shape each. Cut-outs are sub-paths that run
 * the other way round.
 */
object BrandIcons {
    /** Rounded screen with a play triangle cut out. */
    val YouTube: ImageVector by lazy {
        brand("YouTube", "M6 5h12a4 4 0 0 1 4 4v6a4 4 0 0 1-4 4H6a4 4 0 0 1-4-4V9a4 4 0 0 1 4-4ZM10 9v6l5.5-3Z")
    }

    /** Lower-case f. */
    val Facebook: ImageVector by lazy {
        brand(
            "Facebook",
            "M10 21V13.5H7.5V10.5H10V8A4.5 4.5 0 0 1 14.5 3.5H17V6.5H15A1.5 1.5 0 0 0 13.5 8V10.5H16.5L16 13.5H13.5V21Z",
        )
    }

    /** Camera outline: rounded frame, lens ring and flash dot. */
    val Instagram: ImageVector by lazy {
        brand(
            "Instagram",
            "M8.5 3h7A5.5 5.5 0 0 1 21 8.5v7a5.5 5.5 0 0 1-5.5 5.5h-7A5.5 5.5 0 0 1 3 15.5v-7A5.5 5.5 0 0 1 8.5 3Z" +
                "M8.5 5A3.5 3.5 0 0 0 5 8.5v7A3.5 3.5 0 0 0 8.5 19h7a3.5 3.5 0 0 0 3.5-3.5v-7A3.5 3.5 0 0 0 15.5 5Z" +
                "M12 7.5a4.5 4.5 0 1 1 0 9a4.5 4.5 0 1 1 0-9Z" +
                "M12 9.2a2.8 2.8 0 1 0 0 5.6a2.8 2.8 0 1 0 0-5.6Z" +
                "M17.2 5.6a1.2 1.2 0 1 1 0 2.4a1.2 1.2 0 1 1 0-2.4Z",
        )
    }

    /** Music note with a curled flag. */
    val TikTok: ImageVector by lazy {
        brand(
            "TikTok",
            "M13.6 3h2.6a4.6 4.6 0 0 0 4.3 4.2v2.7a7.2 7.2 0 0 1-4.3-1.4V15.5A6 6 0 1 1 9.6 9.6v2.8a3.3 3.3 0 1 0 4 3.1Z",
        )
    }

    /** A broad and a thin stroke crossing. */
    val X: ImageVector by lazy {
        brand("X", "M3 3h5.2l12.8 18h-5.2ZM18.6 3h2.2l-7.4 8.3-1.2-1.6ZM10.6 13.1l1.2 1.6L5.4 21H3.2Z")
    }

    /** Round speech bubble with a tail. */
    val WhatsApp: ImageVector by lazy {
        brand(
            "WhatsApp",
            "M12.5 2.5a9 9 0 1 1 0 18a9 9 0 1 1 0-18Z" +
                "M12.5 4.3a7.2 7.2 0 1 0 0 14.4a7.2 7.2 0 1 0 0-14.4Z" +
                "M3 21l1.8-5.6 3.6 3.8Z",
        )
    }

    /** Lower-case d. */
    val Dailymotion: ImageVector by lazy {
        brand(
            "Dailymotion",
            "M15.8 3h2.8v17h-2.8Z" +
                "M10.5 8a6 6 0 1 1 0 12a6 6 0 1 1 0-12Z" +
                "M10.5 10.6a3.4 3.4 0 1 0 0 6.8a3.4 3.4 0 1 0 0-6.8Z",
        )
    }

    /** Letter V. */
    val Vimeo: ImageVector by lazy { brand("Vimeo", "M3 5h3.2L12 16.5 17.8 5H21L13.4 20h-2.8Z") }

    /** Cloud with three bars in front of it. */
    val SoundCloud: ImageVector by lazy {
        brand(
            "SoundCloud",
            "M14 6.5a5 5 0 1 1 0 10a5 5 0 1 1 0-10Z" +
                "M19.5 11a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7Z" +
                "M9 13h10.5v5H9Z" +
                "M2 13h1.2v5H2Z" +
                "M4.2 11h1.2v7H4.2Z" +
                "M6.4 9.5h1.2V18H6.4Z",
        )
    }
}
