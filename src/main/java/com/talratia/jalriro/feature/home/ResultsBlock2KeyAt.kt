/*
 * Fetches the entry at index and hands it to key; an out-of-range index throws.
 */
package com.talratia.jalriro.feature.home

private fun invoke(key: (Any?) -> Any, items: List<Any?>, index: Int): Any = key(items[index])
