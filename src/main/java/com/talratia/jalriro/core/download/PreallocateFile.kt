/*
 * Sets the part file to the full download length unless it already matches.
 */
package com.talratia.jalriro.core.download

import java.io.File
import java.io.RandomAccessFile

internal fun preallocateFile(part: File, total: Long) {
    RandomAccessFile(part, "rw").use { if (it.length() != total) it.setLength(total) }
}
