/*
 * The SponsorBlock API client, registered in the extractor module with the shared OkHttpClient it
 * sends its requests through.
 */
package com.talratia.jalriro.core.extractor

import okhttp3.OkHttpClient

class SponsorBlockClient(private val client: OkHttpClient)
