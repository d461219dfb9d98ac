/*
 * Lists the video sources the app knows, each with a display title, a start page and the Android
 * package of its own app, or null where none is given.
 */
package com.talratia.jalriro.core.common

/** A video platform with its home page and app package. */
enum class Platform(val title: String, val home: String, val packageName: String?) {
    YOUTUBE("YouTube", "https://m.youtube.com/", "com.google.android.youtube"),
    INSTAGRAM("Instagram", "https://www.instagram.com/", "com.instagram.android"),
    FACEBOOK("Facebook", "https://m.facebook.com/", "com.facebook.katana"),
    TIKTOK("TikTok", "https://www.tiktok.com/", "com.zhiliaoapp.musically"),
    TWITTER("Twitter/X", "https://x.com/", "com.twitter.android"),
    WHATSAPP("WhatsApp Status", "", "com.whatsapp"),
    /**
     * SoundCloud is the only named platform here without a package.
     */
    SOUNDCLOUD("SoundCloud", "https://m.soundcloud.com/", null),
    DAILYMOTION("Dailymotion", "https://www.dailymotion.com/", "com.dailymotion.dailymotion"),
    VIMEO("Vimeo", "https://vimeo.com/", "com.vimeo.android.videoapp"),
    BILIBILI("Bilibili", "https://m.bilibili.com/", "tv.danmaku.bili"),
    OTHER("Web", "", null),
}
