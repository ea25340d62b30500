// Stand-in for internet radio stream servers: the stations' hosts that a run names are routed here
// (https through HostRedirect). A path either redirects (302 with a Location, as station links and
// stream relays do) or serves a live stream (audio/mpeg, the bytes a run provides, sent chunked).
package com.pelrolin.cerca.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class RadioStreamStandIn(vararg hosts: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val redirects = HashMap<String, String>()
    private val streams = HashMap<String, ByteArray>()

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val to = redirects[path]
            val audio = streams[path]
            when {
                to != null -> { ex.responseHeaders.add("Location", to); ex.sendResponseHeaders(302, -1) }
                audio != null -> {
                    ex.responseHeaders.add("Content-Type", "audio/mpeg")
                    ex.responseHeaders.add("icy-name", path.substringAfterLast('/'))
                    ex.sendResponseHeaders(200, 0)
                    runCatching { ex.responseBody.use { it.write(audio) } }
                }
                else -> ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        server.start()
        hosts.forEach { HostRedirect.route(it, server.address.port) }
    }

    fun redirect(path: String, location: String) { redirects[path] = location }

    fun stream(path: String, audio: ByteArray) { streams[path] = audio }

    override fun close() = server.stop(0)
}
