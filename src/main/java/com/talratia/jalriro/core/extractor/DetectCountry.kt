package com.talratia.jalriro.core.extractor

import java.util.Locale

import org.koin.core.scope.Scope

/**
 * The device's country code from the default locale, uppercase, defaulting to US.
 */
fun deviceCountry(scope: Scope): String =
    Locale.getDefault().country
        .uppercase(Locale.ROOT)
        .ifBlank { "US" }
