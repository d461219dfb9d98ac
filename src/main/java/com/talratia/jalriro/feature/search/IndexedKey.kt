/*
 * Turns a per-item key function into a per-index one by looking up the item in items first.
 */
package com.talratia.jalriro.feature.search

class IndexedKey(key: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
  private val key: (Any?) -> Any?

  private val items: List<Any?>

  init {
    this.key = key
    this.items = items
  }

  public override operator fun invoke(index: Int): Any? = key.invoke(items[index])
}
