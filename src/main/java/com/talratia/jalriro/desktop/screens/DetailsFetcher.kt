package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.data.MediaRepository
import com.talratia.jalriro.core.model.VideoDetails

/** يجلب تفاصيل الرابط المعروض، أو null عند فشل الجلب. */
internal suspend fun fetchDetailsOrNull(
    mediaRepo: MediaRepository,
    singleMediaUrl: String,
): VideoDetails? = runCatching { mediaRepo.details(singleMediaUrl) }.getOrNull()
