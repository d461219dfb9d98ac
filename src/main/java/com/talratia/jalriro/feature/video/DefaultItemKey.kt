/*
 * Stateless singleton, so one instance serves every list needing this default.
 */
package com.talratia.jalriro.feature.video

// Default content type for list items: null for every item.
object DefaultItemKey : ((Any?) -> Any?) {
    override fun invoke(p1: Any?): Any? = null
}
