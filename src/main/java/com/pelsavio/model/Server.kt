/*
 * Holds a server's code, optional name and maintenance flag; the country code is the first two
 * characters of longer codes.
 */
package com.pelsavio.model

data class Server(val serverCode: String, val serverName: String?) {
    var maintained = false

    val countryCode: String
        get() = if (serverCode.length > 2) serverCode.substring(0, 2) else serverCode
}
