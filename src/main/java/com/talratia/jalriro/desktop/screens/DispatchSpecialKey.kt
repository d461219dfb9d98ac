/*
 * Builds a matching key press and release for one virtual key code and sends both as DevTools
 * Protocol key events to the embedded browser.
 */
package com.talratia.jalriro.desktop.screens

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun dispatchSpecialKey(vk: Int, keyName: String, codeName: String) {
    // Enter is sent as a full keyDown carrying "\r" as text; every other key
    // is sent as rawKeyDown.
    val down = buildJsonObject {
        put("type", if (vk == 13) "keyDown" else "rawKeyDown")
        put("windowsVirtualKeyCode", vk)
        put("nativeVirtualKeyCode", vk)
        put("key", keyName)
        put("code", codeName)
        // Provide text + unmodifiedText for Enter.
        if (vk == 13) {
            put("text", "\r")
            put("unmodifiedText", "\r")
        }
    }
    // The release carries no text, so it only ends the keystroke without inserting anything.
    val up = buildJsonObject {
        put("type", "keyUp")
        put("windowsVirtualKeyCode", vk)
        put("nativeVirtualKeyCode", vk)
        put("key", keyName)
        put("code", codeName)
    }
    // Press is sent before release so the page sees one complete keystroke.
    EmbeddedBrowserEngine.sendCdp("Input.dispatchKeyEvent", down)
    EmbeddedBrowserEngine.sendCdp("Input.dispatchKeyEvent", up)
}
