/*
 * One page of a paged list. nextPage is the opaque token the source hands back to fetch the
 * following page, or null on the last page.
 */
package com.talratia.jalriro.core.model

data class Page<T>(
    val items: List<T>,
    val nextPage: Any? = null,
)
