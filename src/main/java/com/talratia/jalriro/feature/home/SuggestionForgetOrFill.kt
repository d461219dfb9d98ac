/*
 * Zero-argument callback that binds one suggestion string and, when invoked, routes it to onForget
 * or onFill according to isRecent.
 */
package com.talratia.jalriro.feature.home

internal class SuggestionForgetOrFill(
    private val isRecent: Boolean,
    private val onForget: (String) -> Unit,
    private val s: String,
    private val onFill: (String) -> Unit,
) : () -> Unit {
    // Recent entries are forgotten; suggestions fill the field.
    override fun invoke() {
        if (isRecent) onForget(s) else onFill(s)
    }
}
