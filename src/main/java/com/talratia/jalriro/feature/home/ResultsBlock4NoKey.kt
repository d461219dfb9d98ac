/*
 * Returns null for any argument, so no item ever yields a key.
 */
package com.talratia.jalriro.feature.home

private fun invoke(it: Any?): Nothing? = null
