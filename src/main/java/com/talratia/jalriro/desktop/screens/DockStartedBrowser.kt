/*
 * Docks a newly started browser window, given by its handle, into the canvas.
 */
package com.talratia.jalriro.desktop.screens

import com.sun.jna.platform.win32.WinDef.HWND

private fun dockStartedBrowser(hwnd: HWND) {
    EmbeddedBrowserEngine.dockIntoCanvas(hwnd)
}
