/*
 * Content-type function that gives every list item the same null type.
 */
package com.talratia.jalriro.core.downloadsheet

object NoContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
