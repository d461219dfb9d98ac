/*
 * Maps an index to the content type of its entry, which may be null.
 */
package com.talratia.jalriro.feature.home

private fun invoke(contentType: (Any?) -> Any?, items: List<Any?>, index: Int): Any? = contentType(items[index])
