/*
 * How a stream is fetched: one plain HTTP file, or an HLS playlist of segments.
 */
package com.talratia.jalriro.core.model

enum class StreamProtocol { HTTP, HLS }
