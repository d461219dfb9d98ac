/*
 * Same index-to-item adapter for content types: invoke fetches items[index] and passes it to
 * contentType, and out-of-range indexes throw.
 */
package com.talratia.jalriro.feature.search

class IndexedContentType(contentType: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
  private val contentType: (Any?) -> Any?

  private val items: List<Any?>

  init {
    this.contentType = contentType
    this.items = items
  }

  public override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
