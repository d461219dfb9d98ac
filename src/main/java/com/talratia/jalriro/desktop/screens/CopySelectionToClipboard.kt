/*
 * Copies the page's selected text, preferring the focused input's selection range over the
 * document selection, onto the system clipboard.
 */
package com.talratia.jalriro.desktop.screens

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

private suspend fun copySelectionToClipboard() {
    val sel = EmbeddedBrowserEngine.evaluateJsBlocking(
        "(function(){ var el = document.activeElement; if(el && typeof el.selectionStart === 'number') return el.value.substring(el.selectionStart, el.selectionEnd); return window.getSelection().toString(); })()"
    )
    // A null or empty selection leaves the clipboard untouched, and clipboard errors are ignored.
    if (!sel.isNullOrEmpty()) {
        try { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(sel), null) } catch (_: Throwable) {}
    }
}
