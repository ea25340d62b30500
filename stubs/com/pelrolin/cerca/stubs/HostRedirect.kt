// Stand-in for the network in test runs: https://<host>/<path> of a host routed here is sent to a
// local stand-in server on 127.0.0.1 (plain http). Hosts not routed get an IOException: runs have
// no network. The routes live in System properties so that every class loader (Robolectric makes
// one per sandbox) sees the same table behind the JVM's single URLStreamHandlerFactory.
package com.pelrolin.cerca.stubs

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object HostRedirect {
    private const val PREFIX = "cerca.stub.host."

    /** Sends https://[host]/... to http://127.0.0.1:[port]/... from now on. */
    fun route(host: String, port: Int) {
        install()
        System.setProperty(PREFIX + host, port.toString())
    }

    private fun install() {
        synchronized(System::class.java) {
            if (System.getProperty(PREFIX + "installed") != null) return
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
            System.setProperty(PREFIX + "installed", "1")
        }
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = System.getProperty(PREFIX + u.host) ?: throw IOException("no network for ${u.host} in this run")
            return URL("http://127.0.0.1:$port${u.file}").openConnection()
        }
    }
}
