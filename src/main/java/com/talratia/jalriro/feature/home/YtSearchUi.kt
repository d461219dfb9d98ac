package com.talratia.jalriro.feature.home

import com.talratia.jalriro.core.model.MediaItem
import com.talratia.jalriro.core.model.SearchFilter

// Trạng thái UI của màn hình tìm kiếm: chuỗi tìm kiếm + bộ lọc + danh sách kết quả.
data class YtSearchUi(
    val query: String? = null,
    val filter: SearchFilter = SearchFilter.ALL,
    val items: List<MediaItem> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,     // đang tải thêm
    val error: String? = null,
    val nextPage: Any? = null,
)
