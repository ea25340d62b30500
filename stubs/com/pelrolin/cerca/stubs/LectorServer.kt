/*
 * Each request needs a non-empty Bearer token (otherwise 401); the method plus the path after
 * /rss/ picks the action, only the routing step runs under a lock on this instance, and any
 * failure other than a Fail becomes a 400 with its message in JSON. Subscriptions live only in
 * memory, per token, and every items call fetches each subscribed feed again, so a feed that stops
 * answering simply drops out of the list.
 */
package com.pelrolin.cerca.stubs

// STAND-IN for the Lector RSS API that assistant.RssModule calls under CercaApi.baseUrl + "rss/"
// (the reader's own backend cannot be had). Per reader (Bearer token) it keeps the subscribed
// feeds; "discover" finds the feed of a web (the URL itself when it is a feed, else the page's
// <link rel="alternate" type="application/rss+xml|atom+xml">), "subscribe" adds it, and "items"
// fetches every subscribed feed (RSS 2.0 or Atom, any URL the JVM opens) and answers the newest
// items first. Mount it on a CercaServer: CercaServer().mount("/cerca/api/rss/", LectorServer()).

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URL
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

class LectorServer : HttpHandler {
    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Feed(val url: String, val title: String, val items: List<JSONObject>)

    private val subscriptions = HashMap<String, LinkedHashSet<String>>()

    override fun handle(ex: HttpExchange) {
        var code = 200
        val out = try {
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            if (token.isNullOrEmpty()) throw Fail(401, "Sin sesión")
            val path = ex.requestURI.path.substringAfter("/rss/")
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject)
            synchronized(this) { route(ex.requestMethod, path, query, body, token) }
        } catch (e: Fail) {
            code = e.code; JSONObject().put("message", e.message)
        } catch (e: Exception) {
            code = 400; JSONObject().put("message", "Petición no válida: ${e.message}")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, b: JSONObject, token: String): JSONObject = when ("$method $path") {
        "POST discover" -> {
            val url = b.getString("url").let { if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(it)) it else "https://$it" }
            val found = discover(url) ?: throw Fail(404, "No he encontrado un RSS en esa web")
            JSONObject().put("candidates", JSONArray().put(JSONObject().put("url", found.url).put("title", found.title)))
        }
        "POST subscribe" -> {
            val feed = fetch(b.getString("url")) ?: throw Fail(404, "Eso no es un RSS")
            subscriptions.getOrPut(token) { LinkedHashSet() } += feed.url
            JSONObject().put("ok", true).put("title", feed.title)
        }
        "GET items" -> {
            val limit = q["limit"]?.toIntOrNull() ?: 50
            val items = subscriptions[token].orEmpty().mapNotNull(::fetch).flatMap { it.items }
                .sortedByDescending { it.optLong("published_ms") }.take(limit)
            JSONObject().put("items", JSONArray(items))
        }
        else -> throw Fail(404, "No existe")
    }

    private fun discover(url: String): Feed? {
        fetch(url)?.let { return it }
        val html = runCatching { URL(url).readText() }.getOrNull() ?: return null
        val link = Regex("<link[^>]+>", RegexOption.IGNORE_CASE).findAll(html).map { it.value }
            .firstOrNull { Regex("application/(rss|atom)\\+xml", RegexOption.IGNORE_CASE).containsMatchIn(it) } ?: return null
        val href = Regex("href=[\"']([^\"']+)", RegexOption.IGNORE_CASE).find(link)?.groupValues?.get(1) ?: return null
        return fetch(URL(URL(url), href).toString())
    }

    /** Reads an RSS 2.0 or Atom feed; null when the URL does not answer a feed. */
    private fun fetch(url: String): Feed? = runCatching {
        val doc = URL(url).openStream().use {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = false }.newDocumentBuilder().parse(it)
        }
        val root = doc.documentElement
        fun Element.child(name: String) = getElementsByTagName(name).let { if (it.length > 0) it.item(0) as Element else null }
        fun Element.text(name: String) = child(name)?.textContent?.trim().orEmpty()
        val atom = root.tagName == "feed"
        if (!atom && root.tagName != "rss") return null
        val channel = if (atom) root else root.child("channel") ?: return null
        val title = channel.text("title")
        val nodes = channel.getElementsByTagName(if (atom) "entry" else "item")
        val items = (0 until nodes.length).map { nodes.item(it) as Element }.map { e ->
            val link = if (atom) e.child("link")?.getAttribute("href").orEmpty() else e.text("link")
            val date = if (atom) e.text("published").ifEmpty { e.text("updated") } else e.text("pubDate")
            val ms = runCatching {
                OffsetDateTime.parse(date, if (atom) DateTimeFormatter.ISO_OFFSET_DATE_TIME else DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
            }.getOrDefault(0L)
            val image = e.child("enclosure")?.takeIf { it.getAttribute("type").startsWith("image") }?.getAttribute("url").orEmpty()
            JSONObject().put("title", e.text("title")).put("feed_title", title).put("link", link)
                .put("image", image).put("published_ms", ms)
        }
        Feed(url, title, items)
    }.getOrNull()
}
