/*
 * Content-type function that maps every item to null and ignores its argument.
 */
package com.talratia.jalriro.feature.search

public object NullContentType : (Any?) -> Any? {
  public override operator fun invoke(item: Any?): Any? = null
}
