/*
 * Checks whether a URL answers a plain GET request.
 */
package dev.fenvanix.client.api

import javax.net.ssl.SSLHandshakeException

import org.jsoup.Jsoup

/**
 * Returns true only if execute completes. An SSL handshake failure, or any other exception, gives
 * false, and that includes the HTTP error status that Jsoup throws by default.
 */
fun testConnection(url: String): Boolean {
    return try {
        Jsoup.connect(url)
            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
            .execute()
        return true
    } catch (sslError: SSLHandshakeException) {
        false
    } catch (e: Exception) {
        false
    }
}
