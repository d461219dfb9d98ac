/*
 * Captures one URL so invoking this later passes it to the handler.
 */
package com.talratia.jalriro.feature.search

internal class SearchOpenUrlAction(
    private val onOpenUrl: (String) -> Unit,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        onOpenUrl(url)
    }
}
