/*
 * Ignores its argument and always returns null, whatever item it receives.
 */
package com.talratia.jalriro.feature.home

private fun invoke(it: Any?): Nothing? = null
