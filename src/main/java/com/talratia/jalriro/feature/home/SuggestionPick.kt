/*
 * Zero-argument callback that passes its stored string to onPick when invoked.
 */
package com.talratia.jalriro.feature.home

internal class SuggestionPick(
    private val onPick: (String) -> Unit,
    private val s: String,
) : () -> Unit {
    override fun invoke() { onPick(s) }
}
