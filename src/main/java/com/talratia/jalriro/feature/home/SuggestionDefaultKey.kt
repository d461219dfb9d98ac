package com.talratia.jalriro.feature.home

// Default content type for the suggestion list items: none.
internal object SuggestionDefaultKey : (Any?) -> Void? { override fun invoke(it: Any?): Void? = null }
