/*
 * Names the states a bulk item's link can be in.
 */
package com.talratia.jalriro.core.downloadsheet

enum class BulkStatus { PENDING, CHECKING, QUEUED, SKIPPED, FAILED, NOT_FOUND }
