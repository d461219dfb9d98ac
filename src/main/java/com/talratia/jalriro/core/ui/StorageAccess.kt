package com.talratia.jalriro.core.ui

// Media read access: `granted` reports whether access is held, `request` asks for
// it and reports the outcome through its callback.
class StorageAccess(val granted: () -> Boolean, val request: ((Boolean) -> Unit) -> Unit)
