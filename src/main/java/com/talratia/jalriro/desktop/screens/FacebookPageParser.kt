package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.extractor.ExtractedPage
import com.talratia.jalriro.core.extractor.FacebookReader

/** يحلّل HTML صفحة فيسبوك عبر [FacebookReader.parse] بالقيم الافتراضية لبقية المعاملات. */
internal suspend fun parseFacebookPage(html: String, singleMediaUrl: String): ExtractedPage? =
    FacebookReader.parse(html, singleMediaUrl)
