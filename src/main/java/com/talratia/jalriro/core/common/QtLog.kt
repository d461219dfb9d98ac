/*
 * The app's log: one line per message on standard error, "HH:mm:ss.SSS L/tag: message", followed
 * by the stack trace of an attached throwable.
 */
package com.talratia.jalriro.core.common

import java.time.LocalTime
import java.time.format.DateTimeFormatter

object QtLog {
    private val time = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    /** Information. */
    fun i(tag: String, msg: String) = line('I', tag, msg, null)

    /** Warning, with the failure that caused it when there is one. */
    fun w(tag: String, msg: String, t: Throwable? = null) = line('W', tag, msg, t)

    private fun line(level: Char, tag: String, msg: String, t: Throwable?) {
        val text = "${LocalTime.now().format(time)} $level/$tag: $msg"
        // One synchronized block keeps a message and its stack trace together when threads log
        // at the same time.
        synchronized(this) {
            System.err.println(text)
            t?.printStackTrace(System.err)
        }
    }
}
