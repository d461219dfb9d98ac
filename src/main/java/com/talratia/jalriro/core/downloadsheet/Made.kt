/*
 * Private value holder for a format's ext, mime, title, info, kbps and optional from.
 */
package com.talratia.jalriro.core.downloadsheet

private data class Made(val ext: String, val mime: String, val title: String, val info: String, val kbps: Int, val from: String? = null)
