/*
 * How a home section lays out its items.
 */
package com.talratia.jalriro.core.model

enum class SectionStyle { ROW }
