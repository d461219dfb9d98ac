/*
 * Registers DesktopDownloadEngine as the one DownloadManager; its fifth dependency may be absent.
 */
package com.talratia.jalriro.core.download

import org.koin.core.module.Module
import org.koin.dsl.module

val downloadModule: Module = module {
    single<DownloadManager> { DesktopDownloadEngine(get(), get(), get(), get(), getOrNull()) }
}
