/*
 * Builds the list of files a download leaves on disk and removes them; delete goes through of, so
 * both always cover the same set.
 */
package com.talratia.jalriro.core.common

import java.io.File

/** The on-disk leftovers of a download. */
object PartFiles {

    /**
     * Every file a download left behind: the `.part` targets (plus their `.idx`,
     * `.chunks` and `.merging` siblings) and anything named after the task in the
     * parts directory.
     */
    fun of(filePath: String, taskId: Long, partsDir: File?): List<File> = buildList {
        for (base in listOf("$filePath.part", "$filePath.audio.part")) {
            add(File(base))
            add(File("$base.idx"))
            add(File("$base.chunks"))
            add(File("$base.merging"))
        }
        // The trailing dot keeps task 1 from also matching files of task 12.
        partsDir?.listFiles { f -> f.name.startsWith("task-$taskId.") }?.let { addAll(it) }
    }

    fun delete(filePath: String, taskId: Long, partsDir: File?) {
        // The result of each delete is ignored, so names that never existed are simply skipped.
        of(filePath, taskId, partsDir).forEach { it.delete() }
    }
}
