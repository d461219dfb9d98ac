/*
 * Resolves index to its entry, then applies key; index must be within items.
 */
package com.talratia.jalriro.feature.home

private fun invoke(key: (Any?) -> Any, items: List<Any?>, index: Int): Any = key(items[index])
