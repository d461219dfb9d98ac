/*
 * Runs a Chromium-based browser as a separate process, docks its native window inside an AWT
 * Canvas on Windows, and drives it over the DevTools protocol (CDP) WebSocket.
 * ensureBrowserStarted launches the process with a remote-debugging port, polls that port for a
 * page WebSocket URL, connects, finds the window by briefly changing the document title, and
 * reparents it into the host canvas. All commands go through sendCdp, which registers each
 * numbered request in pendingCalls; onMessage completes the matching entry when the reply arrives,
 * and page scripts run through Runtime.evaluate. A 1.5-second monitor loop scans the DOM while
 * network events report media URLs, and both merge their findings into the ui StateFlow. Shared
 * volatile flags such as visibleWanted, overlayHidden and wsConnected decide when the window is
 * shown and when keystrokes are forwarded.
 */
package com.talratia.jalriro.desktop.screens

import com.talratia.jalriro.core.common.DesktopDirs
import com.talratia.jalriro.core.common.Urls
import com.talratia.jalriro.desktop.NDownloaderState
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.awt.Canvas
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.io.File
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Process-wide singleton, so there is one browser, one socket and one UI state for the whole
 * application.
 */
internal object EmbeddedBrowserEngine {
    /**
     * Lenient and ignores unknown keys, so CDP replies and page-script output with extra or
     * loosely formatted fields still parse.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * SupervisorJob keeps one failing launched task from cancelling the others. The IO dispatcher
     * absorbs the blocking HTTP calls and the long waits.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared by the debugger HTTP queries and the WebSocket. A refused or slow debugging port
     * fails within these limits.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The single source of UI state. It is written from the UI thread, scope coroutines and
     * WebSocket callbacks, always through update{} so each copy is applied atomically.
     */
    private val _ui = MutableStateFlow(DesktopBrowserUi())
    val ui: StateFlow<DesktopBrowserUi> = _ui

    // --- Paths ---
    private val profileDir = File(DesktopDirs.data, "browser-profile").apply { mkdirs() }

    /**
     * Preferences node where exportCookiesToDisk stores the latest cookie header under
     * "custom_cookie".
     */
    private val ndPrefs = java.util.prefs.Preferences.userRoot().node("com/talratia/jalriro/ndownloader")

    /**
     * Netscape-format cookie file, rewritten in full on every export.
     */
    private val cookieFile = File(DesktopDirs.data, "cookies.txt")

    // --- CDP / process state ---
    @Volatile private var debugPort = 0

    /**
     * Stays null when the debugging port already answered and the running browser was reused, or
     * when the launch threw. shutdown destroys the process and clears this field.
     */
    @Volatile private var browserProcess: Process? = null

    /**
     * Set only after the window has been located and docked, and cleared by shutdown. While it is
     * null, show, hide and bounds calls do nothing.
     */
    @Volatile private var browserHwnd: WinDef.HWND? = null

    /**
     * Null between detachCanvas and the next attachCanvas, which turns docking and syncBounds into
     * no-ops.
     */
    @Volatile private var hostCanvas: Canvas? = null

    /**
     * Replaced on every connect. The listener compares against this field, so close events from an
     * old socket do not clear wsConnected.
     */
    @Volatile private var ws: WebSocket? = null

    /**
     * True from onOpen until the current socket closes or fails. It gates key forwarding, DOM
     * scans, and the choice between navigating and relaunching.
     */
    @Volatile internal var wsConnected = false

    /**
     * Sent by sessionHeaders until scanDom replaces it with the page's navigator.userAgent.
     */
    @Volatile private var userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"

    /**
     * Last non-empty cookie header for the current page's domain. It survives exports that find no
     * matching cookies.
     */
    @Volatile private var latestCookiesHeader = ""

    /**
     * True while a canvas is attached. The browser window is only shown when this is set.
     */
    @Volatile internal var visibleWanted = false

    /**
     * Set by setOverlayHidden. While it is true the window stays hidden and keys are not
     * forwarded.
     */
    @Volatile private var overlayHidden = false

    /**
     * Set by the address bar so that its own typing reaches Swing instead of the page.
     */
    @Volatile var addressBarEditing = false
        private set

    fun setAddressBarEditing(editing: Boolean) {
        addressBarEditing = editing
    }

    /**
     * Starts at 100, so the first message id is 101. Both send paths share it, which keeps ids
     * unique across requests.
     */
    private val msgIdGen = AtomicInteger(100)

    /**
     * Keyed by message id. sendCdp removes each entry after a reply, a timeout or a failed send.
     * Fire-and-forget ids are never added, so their replies are dropped in onMessage.
     */
    internal val pendingCalls = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()

    // Forwards typed text and editing keys to the page while the embedded view is active
    private val keyDispatcher = KeyEventDispatcher { e ->
        if (!visibleWanted || overlayHidden || addressBarEditing || !wsConnected) return@KeyEventDispatcher false
        // Returning true consumes the event so the Swing focus owner never sees it. Returning
        // false lets it pass through normally.
        when (e.id) {
            // KEY_TYPED carries the resulting character and is inserted as text. Control
            // characters and DEL fall through to the special-key mapping on KEY_PRESSED.
            KeyEvent.KEY_TYPED -> {
                // Modifier chords are left to Swing so shortcuts are not typed into the page as
                // text. AltGr, reported as Control with Alt, produces characters and is kept.
                val altGr = e.isAltGraphDown || (e.isControlDown && e.isAltDown)
                if (!altGr && (e.isControlDown || e.isAltDown) || e.isMetaDown) return@KeyEventDispatcher false
                val ch = e.keyChar
                // For example, 'a' is inserted, while Backspace's '\b' (8) is below space and is
                // handled as a key press instead.
                if (ch >= ' ' && ch != '\u007f') {
                    sendCdpFireAndForget("Input.insertText", buildJsonObject { put("text", ch.toString()) })
                    true
                } else false
            }
            KeyEvent.KEY_PRESSED -> {
                // With Control held, only A, C and V are handled. Every other Control chord,
                // including Ctrl+arrow, passes to Swing without reaching the special-key mapping.
                // AltGr, reported as Control with Alt, is no chord.
                if (e.isControlDown && !e.isAltDown && !e.isAltGraphDown) {
                    return@KeyEventDispatcher when (e.keyCode) {
                        KeyEvent.VK_A -> {
                            // Selects the contents of the focused field when it supports select();
                            // otherwise selects the whole document.
                            evaluateJsAsync("(function(){ var el = document.activeElement; if(el && el.select) el.select(); else document.execCommand('selectAll'); })()")
                            true
                        }
                        KeyEvent.VK_C -> {
                            // Copying needs the page's reply, so it runs on the scope while the
                            // key event is consumed at once.
                            scope.launch {
                                // String() turns the Selection into its text. An empty or missing
                                // selection leaves the clipboard unchanged.
                                val selection = evaluateJsBlocking("String(window.getSelection ? window.getSelection() : '')")
                                if (!selection.isNullOrEmpty()) {
                                    runCatching {
                                        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(selection), null)
                                    }
                                }
                            }
                            true
                        }
                        KeyEvent.VK_V -> {
                            // Reads the clipboard on the AWT thread. Non-text contents or errors
                            // yield null and paste nothing, but the key is still consumed.
                            val clip = runCatching {
                                Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
                            }.getOrNull()
                            if (!clip.isNullOrEmpty()) {
                                sendCdpFireAndForget("Input.insertText", buildJsonObject { put("text", clip) })
                            }
                            true
                        }
                        else -> false
                    }
                }
                // Maps the AWT key to a Windows virtual-key code plus DOM key and code names.
                // Input.dispatchKeyEvent needs these for editing and navigation keys that produce
                // no text.
                val special = when (e.keyCode) {
                    KeyEvent.VK_BACK_SPACE -> Triple(8, "Backspace", "Backspace")
                    KeyEvent.VK_TAB -> Triple(9, "Tab", "Tab")
                    KeyEvent.VK_ENTER -> Triple(13, "Enter", "Enter")
                    KeyEvent.VK_END -> Triple(35, "End", "End")
                    KeyEvent.VK_HOME -> Triple(36, "Home", "Home")
                    KeyEvent.VK_LEFT -> Triple(37, "ArrowLeft", "ArrowLeft")
                    KeyEvent.VK_UP -> Triple(38, "ArrowUp", "ArrowUp")
                    KeyEvent.VK_RIGHT -> Triple(39, "ArrowRight", "ArrowRight")
                    KeyEvent.VK_DOWN -> Triple(40, "ArrowDown", "ArrowDown")
                    KeyEvent.VK_DELETE -> Triple(46, "Delete", "Delete")
                    else -> null
                }
                if (special != null) {
                    val (vk, keyName, codeName) = special
                    dispatchSpecialKey(vk, keyName, codeName)
                    true
                } else {
                    // Printable keys are consumed here; their text is inserted on KEY_TYPED
                    !e.isAltDown && !e.isMetaDown && e.keyChar >= ' ' && e.keyChar != '\u007f'
                }
            }
            else -> false
        }
    }

    /**
     * Registered once, on the object's first use, and never removed in this code. Forwarding is
     * therefore switched on and off only by the flags checked in the dispatcher.
     */
    init {
        runCatching { KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher) }
    }

    /**
     * Sends rawKeyDown (for Enter, keyDown with its text) and then keyUp on one coroutine,
     * awaiting each reply, so the key-up can never overtake its key-down.
     */
    private fun dispatchSpecialKey(vk: Int, keyName: String, codeName: String) {
        scope.launch {
            for (type in listOf(if (vk == 13) "keyDown" else "rawKeyDown", "keyUp")) {
                sendCdp("Input.dispatchKeyEvent", buildJsonObject {
                    put("type", type)
                    if (type == "keyDown") put("text", "\r")
                    put("windowsVirtualKeyCode", vk)
                    put("key", keyName)
                    put("code", codeName)
                })
            }
        }
    }

    // --- Canvas ---
    fun attachCanvas(canvas: java.awt.Canvas, initialUrl: String) {
        // Stored before the launch so that ensureBrowserStarted can dock into this canvas.
        hostCanvas = canvas
        visibleWanted = true

        // Every attach adds another listener. syncBounds returns early until a window is docked,
        // and for any canvas that is no longer hostCanvas.
        canvas.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) = syncBounds()
            override fun componentMoved(e: ComponentEvent?) = syncBounds()
            override fun componentShown(e: ComponentEvent?) = syncBounds()
        })

        // Runs off the UI thread. If the browser is already connected, this only re-docks the
        // window and navigates if needed.
        scope.launch {
            ensureBrowserStarted(initialUrl)
        }
    }


    fun setOverlayHidden(hidden: Boolean) {
        // The flag is recorded even before a window exists, so a later dockIntoCanvas honours it.
        overlayHidden = hidden
        val hwnd = browserHwnd ?: return
        if (!DesktopDirs.isWindows) return

        // Showing is refused while no canvas is wanted, even when the overlay is cleared.
        if (hidden || !visibleWanted) {
            User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_HIDE)
            if (hidden) {
                // Pause playback while hidden
                evaluateJsAsync("document.querySelectorAll('video').forEach(function(v){try{v.pause();}catch(e){}});")
            }
        } else {
            // Bounds are not tracked while the window is hidden, so syncBounds resizes it to the
            // current canvas after showing it.
            User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_SHOW)
            syncBounds()
        }
    }

    fun detachCanvas() {
        // The process and the socket stay alive, so a later attachCanvas takes the fast path in
        // ensureBrowserStarted.
        visibleWanted = false
        browserHwnd?.let { hwnd ->
            if (DesktopDirs.isWindows) {
                User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_HIDE)
                // Pause playback while detached
                evaluateJsAsync("document.querySelectorAll('video').forEach(function(v){try{v.pause();}catch(e){}});")
            }
        }
        hostCanvas = null
    }

    /**
     * Called when the browser screen leaves composition: the address bar no longer holds the keys,
     * and the canvas is released.
     */
    fun detach() {
        setAddressBarEditing(false)
        detachCanvas()
    }

    fun shutdown() {
        // The socket is dropped first so key forwarding and scans see a disconnected state. The
        // window is then asked to close, and the process is finally killed.
        visibleWanted = false
        runCatching { ws?.close(1000, "shutdown") }
        ws = null
        wsConnected = false
        val hwnd = browserHwnd
        browserHwnd = null
        if (hwnd != null && DesktopDirs.isWindows) {
            // 16 = WM_CLOSE
            runCatching { User32.INSTANCE.PostMessage(hwnd, 16, WinDef.WPARAM(0L), WinDef.LPARAM(0L)) }
        }
        // The kill happens whether or not the close message was handled. It does nothing when the
        // browser was reused and browserProcess is null.
        runCatching { browserProcess?.destroyForcibly() }
        browserProcess = null
    }


    fun navigate(url: String) {
        // Text that looks like a URL is normalized; anything else becomes a search URL.
        val target = if (Urls.looksLikeUrl(url)) Urls.normalize(url) else Urls.googleSearch(url)
        showNewPage(target)
        scope.launch {
            // Without a live socket the browser is launched or reconnected, with the target as its
            // start URL.
            if (wsConnected) {
                // The page being left is marked first, so a scan that still reads it is not
                // taken for the new page.
                evaluateJsBlocking("window.__ndLeft = true")
                val nav = sendCdp("Page.navigate", buildJsonObject { put("url", target) })
                // A move within the same document (to a #fragment) gets its frame but no new loader
                // and keeps the page, so its mark is taken back. A refused address gets neither.
                if (nav != null && "frameId" in nav && "loaderId" !in nav) evaluateJsBlocking("window.__ndLeft = false")
            } else {
                ensureBrowserStarted(target)
            }
        }
    }

    /**
     * Resets the UI at once to the new address, so media found on the previous page is not
     * offered while the new one loads, and the page counts as read only after its own scan.
     */
    private fun showNewPage(target: String) {
        pageGen++
        _ui.update {
            it.copy(
                url = target,
                loading = true,
                mainVideo = null,
                pagePhotos = emptyList(),
                cdnStreams = emptyList(),
                ogImage = null,
                pageReady = false,
                popupUrl = null
            )
        }
    }

    fun goBack() {
        // Runs through the page's own history, without waiting for a result.
        evaluateJsAsync("window.history.back();")
    }

    fun reload() {
        // Awaits the reply on the scope, and the result is ignored.
        scope.launch { sendCdp("Page.reload") }
    }


    fun syncBounds() {
        // Needs Windows, a canvas, a docked window, and a showing canvas that is wanted and not
        // hidden.
        if (!DesktopDirs.isWindows) return
        val canvas = hostCanvas ?: return
        val hwnd = browserHwnd ?: return
        if (!canvas.isShowing || !visibleWanted || overlayHidden) return

        // A minimum of 100 px keeps a collapsed canvas from shrinking the browser to nothing. For
        // example, a 0x0 canvas yields a 116x140 window.
        val width = canvas.width.coerceAtLeast(100)
        val height = canvas.height.coerceAtLeast(100)

        // Offset and enlarge the window so its frame decorations fall outside the canvas
        User32.INSTANCE.MoveWindow(hwnd, -8, -32, width + 16, height + 40, true)
    }

    // --- Browser Launch ---
    private val startLock = Mutex()

    internal suspend fun ensureBrowserStarted(startUrl: String) { startLock.withLock {
        // Fast path when the docked window and the socket are both still alive.
        val hwnd = browserHwnd
        // IsWindow rejects a handle whose window has since been destroyed; that case falls through
        // to a full start. Elsewhere nothing is docked, so a live socket is enough.
        if (wsConnected && (!DesktopDirs.isWindows || hwnd != null && User32.INSTANCE.IsWindow(hwnd))) {
            if (hwnd != null) withContext(Dispatchers.Main) { dockIntoCanvas(hwnd) }
            // Navigates only when the requested URL is non-blank and differs from the URL held in
            // the UI state, or when the page shown still has the mark navigate set on leaving it (an
            // address Chromium refused keeps it there), through navigate, which first drops the
            // previous page's media.
            if (startUrl.isNotBlank() && (_ui.value.url != startUrl || evaluateJsBlocking("!!window.__ndLeft") == "true")) {
                navigate(startUrl)
            }
            return
        }
        // A full start opens startUrl, so the previous browser's page and media go, as in navigate.
        if (_ui.value.url != startUrl && startUrl.isNotBlank()) showNewPage(startUrl)

        // When none of the listed executables exists, nothing is launched and the method returns
        // silently.
        val chromium = findChromiumExecutable() ?: return
        // The port is chosen once by binding an ephemeral socket and releasing it. Later calls
        // reuse it, so an already-running browser can be found again.
        val port = if (debugPort > 0) debugPort else ServerSocket(0).use { it.localPort }.also { debugPort = it }

        // Anything answering on the port is treated as the earlier browser and is only
        // reconnected; otherwise a new process is launched.
        if (!isPortOpen(port)) {
            // Removes the profile's SingletonLock left behind by a previous instance, so the new
            // process can open the profile directory.
            runCatching { File(profileDir, "SingletonLock").delete() }
            // --app opens a window without browser chrome. On Windows the far off-screen position
            // keeps it out of sight until docked, and findOffscreenBrowserWindow matches on that
            // position; elsewhere the window is not docked and stays where the desktop puts it.
            val cmd = listOfNotNull(
                chromium.absolutePath,
                "--user-data-dir=${profileDir.absolutePath}",
                "--app=$startUrl",
                "--remote-debugging-port=$port",
                "--no-first-run",
                "--no-default-browser-check",
                "--disable-blink-features=AutomationControlled",
                "--disable-features=Translate,OverscrollHistoryNavigation",
                "--window-size=1100,760",
                "--window-position=-32000,-32000".takeIf { DesktopDirs.isWindows }
            )
            // stderr is discarded so its pipe never fills. A failed start leaves null, and the
            // polling below simply runs out.
            browserProcess = runCatching {
                ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            }.getOrNull()
        }

        var wsUrl: String? = null
        // Up to 40 attempts 150 ms apart, roughly 6 s plus request time, before giving up.
        for (i in 1..40) {
            wsUrl = fetchDebuggerWsUrl(port)
            if (wsUrl != null) break
            delay(150L)
        }
        // Without a WebSocket URL the method returns without docking or starting the monitor.
        val url = wsUrl ?: return
        // Returns before the socket is open; onOpen sets wsConnected later, which is why a short
        // wait follows.
        connectWebSocket(url)

        // Let connection establish
        delay(180L)

        // Find native HWND using placeholder document title
        val marker = "__ND_HWND_${System.currentTimeMillis()}__"
        // The original title is saved on window so it can be restored. If the socket is not ready
        // yet, the call returns null and only the class-based search can succeed.
        evaluateJsBlocking("(function(){ window.__ndOldTitle = document.title; document.title = '$marker'; })()")
        var dock: WinDef.HWND? = null
        // Up to 25 tries 100 ms apart. A title match is preferred, with any visible off-screen
        // window of the browser class as the fallback.
        for (i in 1..25) {
            dock = findWindowByTitle(marker) ?: findOffscreenBrowserWindow()
            if (dock != null) break
            delay(100L)
        }
        // The null check leaves the title alone when the marker step never ran.
        evaluateJsBlocking("(function(){ if(window.__ndOldTitle != null) document.title = window.__ndOldTitle; })()")
        // Injected into the document loaded at this point, and registered for every later one.
        evaluateJsBlocking(POPUP_INTERCEPT_JS)
        sendCdp("Page.addScriptToEvaluateOnNewDocument", buildJsonObject { put("source", POPUP_INTERCEPT_JS) })

        // If no window was found, the browser runs undocked and browserHwnd stays null.
        dock?.let { found ->
            browserHwnd = found
            withContext(Dispatchers.Main) { dockIntoCanvas(found) }
        }

        // Fills the URL only when the UI has none yet, so a URL already set by navigate is kept.
        if (_ui.value.url.isBlank()) {
            _ui.update { it.copy(url = startUrl, loading = false) }
        }

        // Has effect only once per object lifetime because of monitorStarted.
        startMonitorLoop()
    } }

    /**
     * Callers switch to Dispatchers.Main first. The canvas must be displayable so that its native
     * peer exists.
     */
    internal fun dockIntoCanvas(hwnd: WinDef.HWND) {
        if (!DesktopDirs.isWindows) return
        val canvas = hostCanvas ?: return
        if (!canvas.isDisplayable) return

        // The canvas's native handle. When it is unavailable the window is left undocked.
        val canvasPeer = runCatching { Native.getComponentPointer(canvas) }.getOrNull() ?: return
        val canvasHwnd = WinDef.HWND(canvasPeer)

        // Strip popup, caption, system menu, sizing frame and min/max boxes; make it a visible, clipping child window
        val currentStyle = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_STYLE)
        val removeFlags = 0x80CF0000.toInt()
        // Bits are cleared and then set, so docking the same window again produces the same style.
        val newStyle = (currentStyle and removeFlags.inv())
            .or(0x40000000 or WinUser.WS_VISIBLE or 0x04000000 or 0x02000000)
        User32.INSTANCE.SetWindowLong(hwnd, WinUser.GWL_STYLE, newStyle)

        // After reparenting, MoveWindow coordinates in syncBounds are relative to the canvas.
        User32.INSTANCE.SetParent(hwnd, canvasHwnd)
        
        // Attach the input queues of the browser and canvas threads
        val browserThread = User32.INSTANCE.GetWindowThreadProcessId(hwnd, null)
        val canvasThread = User32.INSTANCE.GetWindowThreadProcessId(canvasHwnd, null)
        // Skipped when either thread id is unknown or both windows share a thread, since attaching
        // a thread to itself is not done.
        if (browserThread != 0 && canvasThread != 0 && browserThread != canvasThread) {
            runCatching { User32.INSTANCE.AttachThreadInput(WinDef.DWORD(browserThread.toLong()), WinDef.DWORD(canvasThread.toLong()), true) }
        }

        // Also kept hidden while NDownloaderState.hasActiveModal is set, so the native window is
        // not shown over an open modal.
        if (visibleWanted && !overlayHidden && !NDownloaderState.hasActiveModal) {
            User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_SHOW)
            syncBounds()
        } else {
            User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_HIDE)
        }
    }

    /**
     * Enumerates top-level windows and stops at the first whose title contains the marker. Titles
     * are read up to 511 characters.
     */
    private fun findWindowByTitle(marker: String): WinDef.HWND? {
        if (!DesktopDirs.isWindows) return null
        var found: WinDef.HWND? = null
        User32.INSTANCE.EnumWindows({ h, _ ->
            val buf = CharArray(512)
            val len = User32.INSTANCE.GetWindowText(h, buf, buf.size)
            if (len > 0 && String(buf, 0, len).contains(marker)) {
                found = h
                // Returning false from the callback ends EnumWindows early.
                false
            } else true
        }, null)
        return found
    }

    /**
     * Fallback that returns the first visible window of the browser's widget class whose left edge
     * is at or beyond -15000; the -32000 launch position satisfies this.
     */
    private fun findOffscreenBrowserWindow(): WinDef.HWND? {
        if (!DesktopDirs.isWindows) return null
        var found: WinDef.HWND? = null
        User32.INSTANCE.EnumWindows({ h, _ ->
            val clsBuf = CharArray(128)
            val cLen = User32.INSTANCE.GetClassName(h, clsBuf, clsBuf.size)
            if (cLen > 0 && String(clsBuf, 0, cLen) == "Chrome_WidgetWin_1") {
                val style = User32.INSTANCE.GetWindowLong(h, WinUser.GWL_STYLE)
                val rect = WinDef.RECT()
                User32.INSTANCE.GetWindowRect(h, rect)
                if (rect.left <= -15000 && (style and WinUser.WS_VISIBLE) != 0) {
                    found = h
                    return@EnumWindows false
                }
            }
            true
        }, null)
        return found
    }

    // --- Networking / CDP ---
    private fun isPortOpen(port: Int): Boolean = runCatching {
        // Any exception, such as a refused connection or a timeout, yields false through
        // getOrDefault.
        val req = Request.Builder().url("http://127.0.0.1:$port/json/version").build()
        http.newCall(req).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /**
     * Prefers the first "page" target that has a WebSocket URL, else falls back to the first
     * target's field. Any error gives null, so the caller retries.
     */
    private fun fetchDebuggerWsUrl(port: Int): String? = runCatching {
        val req = Request.Builder().url("http://127.0.0.1:$port/json").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val arr = json.parseToJsonElement(resp.body.string()).jsonArray
            val pageObj = arr.firstOrNull {
                val obj = it.jsonObject
                obj["type"]?.jsonPrimitive?.contentOrNull == "page" &&
                    obj["webSocketDebuggerUrl"]?.jsonPrimitive?.contentOrNull != null
            }?.jsonObject ?: arr.firstOrNull()?.jsonObject
            pageObj?.get("webSocketDebuggerUrl")?.jsonPrimitive?.contentOrNull
        }
    }.getOrNull()

    private fun connectWebSocket(wsUrl: String) {
        // The old socket is closed before ws is reassigned, and its later onClosed is ignored
        // because ws by then refers to the new socket.
        runCatching { ws?.close(1000, "reconnect") }
        val req = Request.Builder().url(wsUrl).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                wsConnected = true
                // Enabling these domains makes the browser emit the Network events handled in
                // onMessage.
                sendCdpFireAndForget("Page.enable")
                sendCdpFireAndForget("Network.enable")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                // Replies carry an id; events carry method and params instead.
                val id = msg["id"]?.jsonPrimitive?.intOrNull
                if (id != null) {
                    // Command replies resolve the pending call with their "result" payload
                    pendingCalls[id]?.complete(msg["result"]?.jsonObject ?: JsonObject(emptyMap()))
                    return
                }
                val params = msg["params"]?.jsonObject ?: return
                when (msg["method"]?.jsonPrimitive?.contentOrNull) {
                    "Network.requestWillBeSent" -> {
                        val url = params["request"]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull ?: return
                        onNetworkUrlSeen(url)
                    }
                    "Network.responseReceived" -> {
                        val response = params["response"]?.jsonObject ?: return
                        val url = response["url"]?.jsonPrimitive?.contentOrNull ?: return
                        onNetworkUrlSeen(url, response["mimeType"]?.jsonPrimitive?.contentOrNull.orEmpty())
                    }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // The identity check keeps an old socket from marking the current one
                // disconnected.
                if (webSocket == ws) wsConnected = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket == ws) wsConnected = false
            }
        })
    }

    internal fun onNetworkUrlSeen(rawUrl: String, mime: String = "") {
        // Only http(s) URLs are considered, and URLs on the excluded host are skipped entirely.
        if (!rawUrl.startsWith("http")) return
        if (rawUrl.contains("googlevideo.com")) return

        val lower = rawUrl.lowercase()
        // A substring heuristic over the whole URL plus the MIME type, so a ".mp4" appearing
        // anywhere, even in the query, counts as media.
        val isMediaExt = lower.contains(".mp4") || lower.contains(".m4a") ||
            lower.contains(".m3u8") || lower.contains(".webm") ||
            lower.contains(".mov") || lower.contains("mime_type=video") ||
            mime.startsWith("video/") || mime.startsWith("audio/")

        if (!isMediaExt) return

        // For the two listed CDN hosts, byte-range parameters are stripped so range requests for
        // one file collapse to a single URL. For example, "a.mp4?x=1&bytestart=0&byteend=9"
        // becomes "a.mp4?x=1".
        val cleanUrl = if (lower.contains("cdninstagram.com") || lower.contains("fbcdn.net")) {
            rawUrl.replace(Regex("&byte(?:start|end)=\\d+"), "").replace(Regex("\\?byte(?:start|end)=\\d+&?"), "?").removeSuffix("?")
        } else rawUrl

        // Empty when the URL has no efg parameter or it fails to decode.
        val efgTag = decodeEfgTag(cleanUrl).lowercase()
        val isAudio = mime.startsWith("audio/") || lower.contains(".m4a") ||
            efgTag.contains("audio") || efgTag.contains("heaac") || efgTag.contains("aac")

        // Height comes first from a 3–4 digit number between dots in the tag, for example
        // "x.720.y" gives 720. Otherwise 1080, 720 and 480 are checked in that order anywhere in
        // the tag or URL. The result is 0 when unknown.
        val height = Regex("""\.(\d{3,4})\.""").find(efgTag)?.groupValues?.get(1)?.toIntOrNull()
            ?: when {
                efgTag.contains("1080") || lower.contains("1080") -> 1080
                efgTag.contains("720") || lower.contains("720") -> 720
                efgTag.contains("480") || lower.contains("480") -> 480
                else -> 0
            }

        // Drops any entry with the same URL, keeps the last 35 of the rest, and appends the new
        // one. The list never exceeds 36 entries, newest last.
        _ui.update { s ->
            val filtered = s.cdnStreams.filterNot { it.url == cleanUrl }.takeLast(35) + DesktopCdnStream(cleanUrl, isAudio, height)
            s.copy(cdnStreams = filtered)
        }
    }

    /**
     * Converts URL-safe Base64 to the standard alphabet and pads to a multiple of 4. For example,
     * length 10 gets two '=' and length 12 gets none; any failure returns an empty string.
     */
    private fun decodeEfgTag(url: String): String = runCatching {
        val encoded = Regex("[?&]efg=([^&]+)").find(url)?.groupValues?.get(1) ?: return@runCatching ""
        val raw = java.net.URLDecoder.decode(encoded, "UTF-8").replace('-', '+').replace('_', '/')
        String(Base64.getDecoder().decode(raw + "=".repeat((4 - raw.length % 4) % 4)))
    }.getOrDefault("")


    /**
     * Set once and never cleared here; the loop then runs for the scope's lifetime.
     */
    @Volatile private var monitorStarted = false

    private fun startMonitorLoop() {
        if (monitorStarted) return
        monitorStarted = true
        scope.launch {
            while (isActive) {
                // Scans only while connected. Errors are swallowed so a single bad scan does not
                // end the loop.
                if (wsConnected) runCatching { scanDom() }
                delay(1500L)
            }
        }
    }


    /**
     * Counts the pages asked for by showNewPage; a scan sent before the latest one reads an
     * earlier page.
     */
    @Volatile private var pageGen = 0

    internal suspend fun scanDom() {
        val gen = pageGen
        // The page script returns "{}" on its own errors, which leaves every field below empty or
        // defaulted.
        val raw = evaluateJsBlocking(DOM_SCAN_JS) ?: return
        val obj = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return

        val url = obj["url"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val title = obj["title"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val ogImage = obj["img"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        // Keeps userAgent matching the real browser, for sessionHeaders.
        obj["ua"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { userAgent = it }

        // Short keys from DOM_SCAN_JS: s sources (deduplicated), p playing, t current time, d
        // duration (-1 when unknown or infinite), w rendered width, po poster, k post link.
        val videos = obj["vids"]?.jsonArray?.map { el ->
            val o = el.jsonObject
            DesktopPageVideo(
                sources = o["s"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.distinct() ?: emptyList(),
                playing = o["p"]?.jsonPrimitive?.booleanOrNull == true,
                currentTime = o["t"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                duration = o["d"]?.jsonPrimitive?.doubleOrNull ?: -1.0,
                width = o["w"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                poster = o["po"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() },
                link = o["k"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            )
        } ?: emptyList()

        val photos = obj["photos"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        // The page is read once its document has loaded, when it is neither a page navigate left
        // nor Chromium's blank start page, and no newer page was asked for during the scan.
        val read = obj["rs"]?.jsonPrimitive?.contentOrNull == "complete" && obj["left"]?.jsonPrimitive?.booleanOrNull != true &&
            url != "about:blank"

        // Candidates are videos that are playing, past 0.1 s, or at least 140 px wide. The score
        // is width plus 10000 when playing, so a paused 900 px video (900) loses to a playing 300
        // px one (10300). With no candidate, the first video is used.
        val playingOrActive = videos.filter { it.playing || it.currentTime > 0.1 || it.width >= 140.0 }
        val finalVideo = playingOrActive.maxByOrNull { (if (it.playing) 10000.0 else 0.0) + it.width } ?: videos.firstOrNull()

        _ui.update { s ->
            val isTransitionPhase = url.isNotBlank() && s.url.substringBefore('#') != url.substringBefore('#')
            s.copy(
                url = url.ifBlank { s.url },
                title = title.ifBlank { s.title },
                loading = false,
                pageReady = read && gen == pageGen,
                mainVideo = finalVideo ?: if (isTransitionPhase) null else s.mainVideo,
                pagePhotos = photos.ifEmpty { if (isTransitionPhase) emptyList() else s.pagePhotos },
                ogImage = ogImage ?: if (isTransitionPhase) null else s.ogImage
            )
        }
    }

    /**
     * Writes every browser cookie to the file, but builds the header only from cookies whose
     * domain equals the current host or is its parent. For example, host "m.example.com" matches
     * ".example.com". Returns the previous header if the CDP call fails.
     */
    suspend fun exportCookiesToDisk(): String {
        val res = sendCdp("Network.getAllCookies") ?: return latestCookiesHeader
        val cookiesArray = res["cookies"]?.jsonArray ?: return latestCookiesHeader

        val currentUrl = _ui.value.url
        val currentDomain = Urls.host(currentUrl)?.lowercase().orEmpty()

        val netscape = StringBuilder("# Netscape HTTP Cookie File\n")
        val headerParts = mutableListOf<String>()

        for (c in cookiesArray) {
            val obj = c.jsonObject
            val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: continue
            val value = obj["value"]?.jsonPrimitive?.contentOrNull ?: continue
            val domain = obj["domain"]?.jsonPrimitive?.contentOrNull ?: continue
            val path = obj["path"]?.jsonPrimitive?.contentOrNull ?: "/"
            val secure = obj["secure"]?.jsonPrimitive?.booleanOrNull == true
            // Session cookies, whose expiry is missing or at most 0, are given now plus 2592000
            // seconds, so every line has a positive timestamp.
            val expires = obj["expires"]?.jsonPrimitive?.doubleOrNull?.toLong()?.takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000 + 2592000)

            val includeSubdomains = if (domain.startsWith(".")) "TRUE" else "FALSE"
            // Tab-separated fields in order: domain, subdomain flag, path, secure, expiry, name,
            // value.
            netscape.append("$domain\t$includeSubdomains\t$path\t${if (secure) "TRUE" else "FALSE"}\t$expires\t$name\t$value\n")

            val cleanCookieDomain = domain.trimStart('.').lowercase()
            if (currentDomain.isNotEmpty() && (currentDomain == cleanCookieDomain || currentDomain.endsWith(".$cleanCookieDomain"))) {
                headerParts.add("$name=$value")
            }
        }

        runCatching { cookieFile.writeText(netscape.toString()) }
        val cookiesStr = headerParts.joinToString("; ")
        // The stored header is replaced only by a non-empty one.
        if (cookiesStr.isNotBlank()) {
            latestCookiesHeader = cookiesStr
            runCatching { ndPrefs.put("custom_cookie", cookiesStr) }
        }
        return latestCookiesHeader
    }

    /**
     * Headers for requests made outside the browser. The Cookie value reflects the most recent
     * exportCookiesToDisk.
     */
    fun sessionHeaders(): Map<String, String> = buildMap {
        put("User-Agent", userAgent)
        if (_ui.value.url.isNotBlank()) put("Referer", _ui.value.url)
        if (latestCookiesHeader.isNotBlank()) put("Cookie", latestCookiesHeader)
    }

    /**
     * Runs fetch inside the page, so the page's cookies and origin apply. Returns the body text,
     * or null on a non-OK status, a network error, a missing socket or a timeout.
     */
    suspend fun pageFetch(targetUrl: String, headers: Map<String, String> = emptyMap()): String? {
        val headersJson = buildJsonObject {
            headers.forEach { (k, v) -> put(k, v) }
        }.toString()
        
        // The URL is embedded as a JSON object literal and read back through .u; headers are
        // likewise inserted as a JSON literal.
        val safeUrl = buildJsonObject {
            put("u", targetUrl)
        }.toString()

        val js = """
            (async function(){
              try {
                var u = ($safeUrl).u;
                var r = await fetch(u, { credentials: 'include', headers: $headersJson });
                return r.ok ? await r.text() : null;
              } catch(e) { return null; }
            })()
        """.trimIndent()
        // awaitPromise returns the async function's resolved text rather than the promise itself,
        // within sendCdp's 8 s limit.
        return evaluateJsBlocking(js, awaitPromise = true)
    }

    /**
     * Null when the socket is missing or the call times out.
     */
    suspend fun grabPageHtml(): String? = evaluateJsBlocking("document.documentElement.outerHTML")

    /**
     * The result is discarded; used where only the side effect in the page matters.
     */
    private fun evaluateJsAsync(expr: String) {
        scope.launch {
            evaluateJsBlocking(expr)
        }
    }

    /**
     * returnByValue sends the result back serialized. An undefined result has no "value" field and
     * gives null.
     */
    internal suspend fun evaluateJsBlocking(expr: String, awaitPromise: Boolean = false): String? {
        val params = buildJsonObject {
            put("expression", expr)
            put("returnByValue", true)
            if (awaitPromise) put("awaitPromise", true)
        }
        val res = sendCdp("Runtime.evaluate", params) ?: return null
        val resultObj = res["result"]?.jsonObject ?: return null
        return resultObj["value"]?.jsonPrimitive?.contentOrNull
    }

    /**
     * No pendingCalls entry is made, so any reply is dropped. It returns silently when there is no
     * socket, and the send result is not checked.
     */
    private fun sendCdpFireAndForget(method: String, params: JsonObject = buildJsonObject { }) {
        val conn = ws ?: return
        val id = msgIdGen.incrementAndGet()
        val msg = buildJsonObject {
            put("id", id)
            put("method", method)
            put("params", params)
        }
        conn.send(msg.toString())
    }

    /**
     * The deferred is registered before sending, so a fast reply cannot be missed. Returns null
     * when there is no socket, the send is refused, or no reply arrives within 8000 ms; the entry
     * is removed in every case.
     */
    internal suspend fun sendCdp(method: String, params: JsonObject = buildJsonObject { }): JsonObject? {
        val ws = ws ?: return null
        val id = msgIdGen.incrementAndGet()
        val deferred = CompletableDeferred<JsonObject>()
        pendingCalls[id] = deferred

        val msg = buildJsonObject {
            put("id", id)
            put("method", method)
            put("params", params)
        }
        val sent = ws.send(msg.toString())
        if (!sent) {
            pendingCalls.remove(id)
            return null
        }
        return withTimeoutOrNull(8000L) { deferred.await() }.also {
            pendingCalls.remove(id)
        }
    }

    // --- Shared Utilities ---
    private fun findChromiumExecutable(): File? {
        // The JALRIRO_BROWSER setting comes first, then fixed install paths in order (Windows,
        // then Debian's chromium); the first existing file wins.
        val candidates = listOfNotNull(
            System.getenv(BROWSER_ENV)?.takeIf { it.isNotBlank() },
            "C:\\Program Files (x86)\\Microsoft\\Edge\\Application\\msedge.exe",
            "C:\\Program Files\\Microsoft\\Edge\\Application\\msedge.exe",
            "C:\\Program Files\\BraveSoftware\\Brave-Browser\\Application\\brave.exe",
            "C:\\Program Files\\Google\\Chrome\\Application\\chrome.exe",
            "/usr/bin/chromium"
        )
        return candidates.map { File(it) }.firstOrNull { it.isFile }
    }
}

/**
 * Environment variable naming the browser executable, checked before the built-in paths.
 */
internal const val BROWSER_ENV = "JALRIRO_BROWSER"

/**
 * Runs in the page. window.open loads http(s) URLs in the same window, and a capture-phase click
 * handler strips target="_blank" so links open in the docked view. It also redefines
 * navigator.webdriver.
 */
private const val POPUP_INTERCEPT_JS = """
(function(){
  try {
    Object.defineProperty(navigator, 'webdriver', {get: () => undefined});
    // Redirect OAuth / target=_blank popups ("Continue with Google", etc.) inside the same embedded view
    window.open = function(url) {
      if (url && /^https?:/.test(url)) { window.location.href = url; }
      return window;
    };
    document.addEventListener('click', function(e) {
      var a = e.target && e.target.closest ? e.target.closest('a[target="_blank"]') : null;
      if (a && a.href && /^https?:/.test(a.href)) {
        a.removeAttribute('target');
      }
    }, true);
  } catch(e) {}
})();
"""

/**
 * Runs in the page and returns a JSON string keyed as scanDom expects. Videos are gathered through
 * open shadow roots and kept when at least 50 px wide or playing. findLink climbs up to 15
 * ancestors looking for a post link, or for an ancestor whose post links share one query-free URL.
 * Photos must be at least 150 px rendered, at least 180 px natural, and in the viewport; the last
 * srcset entry is preferred, SVGs are excluded, and at most 20 are returned.
 */
private const val DOM_SCAN_JS = """
(function(){try{
  var vids = [], all = new Set();
  function walk(root){
    if(!root || !root.querySelectorAll) return;
    root.querySelectorAll('video').forEach(function(v){ all.add(v); });
    root.querySelectorAll('*').forEach(function(el){ if(el.shadowRoot) walk(el.shadowRoot); });
  }
  walk(document);
  var POST = 'a[href*="/video/"],a[href*="/videos/"],a[href*="/photo/"],a[href*="/reel/"],a[href*="/reels/"],a[href*="/p/"],a[href*="/stories/"],a[href*="/status/"],a[href*="?v="],a[href*="/watch/"]';
  function findLink(v){
    try{
      var e = v;
      for(var i=0; i<15 && e; i++){
        if(e.tagName === 'A' && e.matches && e.matches(POST)) return e.href;
        if(e.querySelectorAll){
          var a = e.querySelectorAll(POST), h = new Set(), first = '';
          a.forEach(function(x){ if(x.href){ h.add(x.href.split('?')[0]); if(!first) first = x.href; } });
          if(h.size === 1) return first;
        }
        e = e.parentElement;
      }
    }catch(x){}
    return '';
  }
  all.forEach(function(v){
    var r = v.getBoundingClientRect(), s = [];
    if(v.currentSrc && /^https?:/.test(v.currentSrc)) s.push(v.currentSrc);
    if(v.src && /^https?:/.test(v.src)) s.push(v.src);
    v.querySelectorAll('source').forEach(function(x){ if(x.src && /^https?:/.test(x.src)) s.push(x.src); });
    if(r.width >= 50 || !v.paused){
      vids.push({
        s: s,
        p: !v.paused && !v.ended,
        t: v.currentTime || 0,
        d: isFinite(v.duration) ? v.duration : -1,
        w: r.width || 0,
        po: v.poster || '',
        k: findLink(v)
      });
    }
  });
  var photos = [];
  document.querySelectorAll('img').forEach(function(img){
    var r = img.getBoundingClientRect();
    var nw = img.naturalWidth || r.width || 0;
    var nh = img.naturalHeight || r.height || 0;
    if(r.width >= 150 && r.height >= 150 && nw >= 180 && nh >= 180 && r.bottom > 0 && r.top < (window.innerHeight || 1000)){
      var best = img.currentSrc || img.src || '';
      if(img.srcset){
        var parts = img.srcset.split(',');
        var last = parts[parts.length - 1].trim().split(/\s+/)[0];
        if(/^https?:/.test(last)) best = last;
      }
      if(/pbs\.twimg\.com\/media\//.test(best)){
        best = best.replace(/name=[a-z0-9_]+/i, 'name=orig');
      }
      if(/^https?:/.test(best) && !/\.svg(\?|${'$'})/i.test(best) && photos.indexOf(best) < 0){
        photos.push(best);
      }
    }
  });
  function meta(p){
    var m = document.querySelector('meta[property="'+p+'"],meta[name="'+p+'"]');
    return m ? m.content : '';
  }
  return JSON.stringify({
    url: location.href,
    title: meta('og:title') || (/^__ND_HWND_\d+__${'$'}/.test(document.title) ? window.__ndOldTitle : document.title) || '',
    rs: document.readyState,
    left: !!window.__ndLeft,
    img: meta('og:image') || '',
    ua: navigator.userAgent || '',
    vids: vids,
    photos: photos.slice(0, 20)
  });
}catch(e){ return '{}'; }})()
"""
