/*
 * Lifecycle states of a download, with a flag that groups the states still counted as in progress.
 */
package com.talratia.jalriro.core.model

enum class DownloadStatus {
    QUEUED,
    RUNNING,
    /**
     * PAUSED, COMPLETED and FAILED are the only states for which isActive is false.
     */
    PAUSED,
    /** Waiting for a suitable network connection before running. */
    WAITING_NETWORK,
    /** Merging audio and video streams. */
    MERGING,
    COMPLETED,
    FAILED;

    /** True while queued, running, merging or waiting for network. */
    val isActive: Boolean
        get() = this == QUEUED || this == RUNNING || this == MERGING || this == WAITING_NETWORK
}
