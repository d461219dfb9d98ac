/*
 * Holds the byte counts and totals for the video and audio parts of one download in atomics, so
 * that threads can update and read them without locking. counter and totalOf choose the video or
 * audio pair by a flag, and meter tracks this task's speed.
 */
package com.talratia.jalriro.core.download

import java.util.concurrent.atomic.AtomicLong

/**
 * Byte counters and totals for one download's video and audio parts,
 * plus its speed meter.
 */
class TaskProgress(
    video: Long,
    audio: Long,
    videoTotal: Long,
    audioTotal: Long,
) {
    val video: AtomicLong = AtomicLong(video)
    val audio: AtomicLong = AtomicLong(audio)
    val videoTotal: AtomicLong = AtomicLong(videoTotal)
    val audioTotal: AtomicLong = AtomicLong(audioTotal)
    val meter: SpeedMeter = SpeedMeter()

    /** The counter for a part — video or audio. */
    fun counter(isAudio: Boolean): AtomicLong = if (isAudio) audio else video

    /** The total for a part — video or audio. */
    fun totalOf(isAudio: Boolean): AtomicLong = if (isAudio) audioTotal else videoTotal
}
