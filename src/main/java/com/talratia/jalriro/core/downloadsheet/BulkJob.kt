package com.talratia.jalriro.core.downloadsheet

/** One bulk batch and its items. */
data class BulkJob(
  val id: Long,
  val name: String,
  val folder: String,
  val createdAt: Long,
  val quality: BatchQuality,
  val items: List<BulkItem>,
)
