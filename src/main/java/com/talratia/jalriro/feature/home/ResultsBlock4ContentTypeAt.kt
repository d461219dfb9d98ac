/*
 * Looks up the entry at index and returns its content type, possibly null.
 */
package com.talratia.jalriro.feature.home

private fun invoke(contentType: (Any?) -> Any?, items: List<Any?>, index: Int): Any? = contentType(items[index])
