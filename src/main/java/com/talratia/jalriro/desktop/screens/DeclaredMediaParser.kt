package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.extractor.PageMedia
import com.talratia.jalriro.core.extractor.PageMediaParser

/** من الـHTML إلى وصف وسائطه عبر [PageMediaParser]. null عند فشل التحليل. */
internal suspend fun parseDeclaredMedia(html: String, currentUrl: String): PageMedia? =
    runCatching { PageMediaParser.parse(html, currentUrl) }.getOrNull()
