// Shared HTTP plumbing of the stand-ins for the site and the video balancer (SiteStub,
// BalancerStub), for tests and the start command; JDK HttpServer only.
package dev.fenvanix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One request: path, query, form body (POST) and cookies, decoded as UTF-8. */
internal class StubRequest(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = URLDecoder.decode(exchange.requestURI.rawPath ?: "/", "UTF-8")
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val form: Map<String, String> =
        if (method == "POST") parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
    val cookies: Map<String, String> = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }
        .map { it.trim() }
        .filter { it.contains('=') }
        .associate { it.substringBefore('=') to it.substringAfter('=') }

    /** Set-Cookie values to send with the answer. */
    val setCookies = mutableListOf<String>()

    fun setCookie(name: String, value: String) {
        setCookies += "$name=$value; Path=/; HttpOnly"
    }

    companion object {
        fun parseForm(text: String?): Map<String, String> =
            text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                        URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }
}

internal class StubResponse(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun html(text: String, status: Int = 200) =
            StubResponse(status, "text/html; charset=utf-8", text.toByteArray(Charsets.UTF_8))

        fun text(text: String, contentType: String, status: Int = 200) =
            StubResponse(status, contentType, text.toByteArray(Charsets.UTF_8))

        fun notFound() = html("<!DOCTYPE html><html><body><h1>404</h1></body></html>", 404)
    }
}

/**
 * An HttpServer on 127.0.0.1 that hands every request to handle; an exception becomes a 500
 * answer carrying its message.
 */
internal class StubServer(private val name: String, private val handle: (StubRequest) -> StubResponse) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Starts on port (0 = a free one) and returns "http://127.0.0.1:PORT". */
    fun start(port: Int): String {
        check(server == null) { "$name is already running" }
        val pool = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }
        val created = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        created.createContext("/") { exchange -> serve(exchange) }
        created.executor = pool
        created.start()
        server = created
        executor = pool
        return "http://127.0.0.1:${created.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val request = StubRequest(exchange)
            val response = try {
                handle(request)
            } catch (e: Exception) {
                e.printStackTrace()
                StubResponse.text("stub failure: $e", "text/plain; charset=utf-8", 500)
            }
            request.setCookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
            exchange.responseHeaders.set("Content-Type", response.contentType)
            val body = if (request.method == "HEAD") ByteArray(0) else response.body
            exchange.sendResponseHeaders(response.status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            exchange.close()
        }
    }
}

/** Escapes text for HTML content and attribute values. */
internal fun esc(text: String): String = buildString(text.length) {
    for (c in text) when (c) {
        '&' -> append("&amp;")
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '"' -> append("&quot;")
        '\'' -> append("&#39;")
        else -> append(c)
    }
}
