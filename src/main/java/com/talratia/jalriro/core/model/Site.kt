/*
 * A shortcut on the browser's sites page; built-in ones can't be removed, position orders them.
 */
package com.talratia.jalriro.core.model

data class Site(
    val id: Long,
    val name: String,
    val url: String,
    val builtIn: Boolean,
    val position: Int,
)
