/*
 * An IOException for a failing HTTP status, whose message reads "HTTP <code>".
 */
package com.talratia.jalriro.core.download

import java.io.IOException

class HttpStatusException(val code: Int) : IOException("HTTP $code")
