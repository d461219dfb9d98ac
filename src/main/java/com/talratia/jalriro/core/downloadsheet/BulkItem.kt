package com.talratia.jalriro.core.downloadsheet

/** One link of a bulk job and its status. */
data class BulkItem(val id: Long, val link: String, val title: String?, val status: BulkStatus, val message: String?, val downloadId: Long)
