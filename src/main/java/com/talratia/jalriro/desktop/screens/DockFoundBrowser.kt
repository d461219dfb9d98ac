/*
 * Docks a browser window found earlier, taking its handle out of a mutable reference.
 */
package com.talratia.jalriro.desktop.screens

import com.sun.jna.platform.win32.WinDef.HWND
import kotlin.jvm.internal.Ref

private fun dockFoundBrowser(foundHwnd: Ref.ObjectRef<HWND>) {
    EmbeddedBrowserEngine.dockIntoCanvas(foundHwnd.element)
}
