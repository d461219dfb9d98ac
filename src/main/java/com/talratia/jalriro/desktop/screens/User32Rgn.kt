/*
 * Binds two user32 functions through JNA so Kotlin code can set a window's visible region and
 * check whether the window is minimized.
 */
package com.talratia.jalriro.desktop.screens

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName")
interface User32Rgn : StdCallLibrary {
    /**
     * Passing null as hRgn removes the window's region; a nonzero return signals success.
     */
    fun SetWindowRgn(hWnd: WinDef.HWND, hRgn: WinDef.HRGN?, bRedraw: Boolean): Int
    fun IsIconic(hWnd: WinDef.HWND): Boolean

    companion object {
        val INSTANCE: User32Rgn = Native.load("user32", User32Rgn::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }
}
