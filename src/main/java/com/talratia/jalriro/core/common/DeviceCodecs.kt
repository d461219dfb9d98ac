/*
 * Exposes a read-only AV1 decode flag that only this object can change.
 */
package com.talratia.jalriro.core.common

/** Device capability flags. */
object DeviceCodecs {
    var canDecodeAv1: Boolean = false
        private set
}
