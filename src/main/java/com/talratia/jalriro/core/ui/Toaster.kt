package com.talratia.jalriro.core.ui

// One-shot transient messages, implemented once per platform. `long` selects the
// longer display duration.
fun interface Toaster { fun show(message: String, long: Boolean) }
