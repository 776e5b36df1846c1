/*
 * Helpers for tests that reach an HTTP server. waitFor polls a condition until it holds or ten
 * seconds pass. LocalServer runs the JDK HttpServer on a free loopback port and queues every
 * request. It answers each path with the current status and body, which a test may change between
 * requests. close stops the server and points Repository.ip back at "localhost".
 */
package com.cylenor.fennetra

import com.cylenor.qualitypdv.dataservice.Repository
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Waits up to ten seconds for what another thread does, then checks it. */
fun waitFor(condition: () -> Boolean) {
    // waitFor polls every 20 ms. After the deadline it asserts the condition one last time, so a
    // late success still passes and a timeout fails as an assertion error.
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    org.junit.Assert.assertTrue(condition())
}

/** A server on this machine that keeps each request and answers with status and body. */
class LocalServer(var status: Int = 200, var body: String = "OK") : AutoCloseable {
    class Request(val path: String, val headers: Headers, val body: String)

    private val requests = LinkedBlockingQueue<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        /**
         * The "/" context matches every request path, so tests can check the exact path each
         * request used.
         */
        createContext("/") { exchange ->
            requests += Request(exchange.requestURI.path, exchange.requestHeaders, exchange.requestBody.readBytes().decodeToString())
            // status and body are read on each request, so a change made by the test applies to
            // the next request.
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val address = "127.0.0.1:${server.address.port}"

    /**
     * poll returns null when nothing arrives within the given number of seconds, which lets a test
     * assert that no request was made.
     */
    fun next(seconds: Long = 10): Request? = requests.poll(seconds, TimeUnit.SECONDS)

    override fun close() {
        server.stop(0)
        // Resetting Repository.ip keeps later code from sending to the port of the stopped server.
        Repository.ip = "localhost"
    }
}
