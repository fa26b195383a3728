/*
 * Runs a JDK HttpServer on a free loopback port for tests. serve, fail and stall fill per-path
 * concurrent maps of bodies, status codes and stall marks, which the single "/" handler reads on
 * executor threads; every request is appended to hits. Tests wait for requests with awaitHits,
 * which goes through waitUntil and so drives Robolectric's paused main looper until all expected
 * strings appear or 30 s pass. close releases every stalled answer before stopping the server, so
 * stalled handler threads can finish.
 */
package ai.bellalin.testutil

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * A local HTTP server (127.0.0.1, free port) for ad documents, media, images and tracker pings: it serves
 * the bodies given by path (an empty 200 answer otherwise) and records every request as
 * "path?query".
 */
class LocalHttpServer : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, and url reads the chosen one back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor = Executors.newCachedThreadPool()
    private val bodies = ConcurrentHashMap<String, ByteArray>()
    private val statuses = ConcurrentHashMap<String, Int>()
    private val stalled = ConcurrentHashMap.newKeySet<String>()
    private val closed = CountDownLatch(1)
    val hits: MutableList<String> = CopyOnWriteArrayList()

    init {
        server.createContext("/") { exchange ->
            hits += exchange.requestURI.toString()
            val path = exchange.requestURI.path
            val body = bodies[path] ?: ByteArray(0)
            // To HttpServer a length of -1 means no body and 0 means chunked, so a stalled answer
            // sends its bytes without a length and stays open; a 5-byte body that is not stalled
            // is sent with length 5.
            val length = if (path in stalled) 0 else if (body.isEmpty()) -1 else body.size.toLong()
            exchange.sendResponseHeaders(statuses[path] ?: 200, length)
            exchange.responseBody.write(body)
            if (path in stalled) {
                exchange.responseBody.flush()
                // Blocks this pool thread until close counts the latch down, while the cached pool
                // keeps answering other requests.
                closed.await()
            }
            exchange.close()
        }
        server.executor = executor
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, body: String) = serve(path, body.toByteArray())

    fun serve(path: String, body: ByteArray) {
        bodies[path] = body
    }

    /** Sends the body without its length and then holds the answer open until [close]. */
    fun stall(path: String) {
        stalled += path
    }

    fun fail(path: String, status: Int) {
        statuses[path] = status
    }

    fun count(hit: String) = hits.count { it == hit }

    /** Waits until every given request was seen (running the main looper meanwhile). */
    fun awaitHits(vararg expected: String) = waitUntil({ "requests ${expected.toList()}, saw $hits" }) {
        expected.all { it in hits }
    }

    override fun close() {
        closed.countDown()
        server.stop(0)
        executor.shutdown()
    }
}

/** Runs the paused main looper and waits, up to 30 s, for work on other threads to meet [done]. */
fun waitUntil(what: () -> String = { "condition" }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting for ${what()}" }
        Thread.sleep(10)
    }
}
