package com.pelrolin.cerca.assistant

import android.content.Context
import android.net.Uri

import com.pelrolin.cerca.family.CercaIdentityStore

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * "/rss" — el lector de noticias dentro de Cerca.
 *
 * Ver titulares y sumar webs al feed, contra la misma API RSS que usa la app Lector.
 *
 * /rss          → los últimos titulares sin leer, como tarjetas.
 * /rss <web>    → descubre el RSS de esa web y se suscribe.
 * /rss abrir    → abre la app Lector (o la descarga de su APK).
 */
object RssModule : SlashCommandModule {
    override val trigger = "rss"
    override val icon = "📰"
    override val summary = "Lector de noticias: titulares y seguir webs"
    override val usage = "/rss [abrir | web]"

    // Misma raíz que el backend de Cerca (un ajuste, ver CercaApi.baseUrl).
    private val API get() = com.pelrolin.cerca.family.CercaApi.baseUrl + "rss/"
    private const val PKG = "com.pelrolin.lector"

    override suspend fun run(context: Context, circleId: String, args: String): CommandResult {
        val arg = args.trim()
        val token = CercaIdentityStore.identity.value?.token
            ?: return CommandResult.Error("Inicia sesión en Cerca para usar el lector")
        return when {
            arg.equals("abrir", ignoreCase = true) -> { openApp(context); CommandResult.Text("Abriendo Lector…") }
            arg.isEmpty() -> latest(token)
            else -> subscribe(token, arg)
        }
    }

    /** Últimos titulares de todas las webs seguidas; null si falla la petición. */
    fun latestItems(token: String, limit: Int): List<NewsItem>? = runCatching {
        val r = call(token, "GET", "items?view=all&limit=$limit", null)
        val arr = r.getJSONArray("items")
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            NewsItem(
                title = it.optString("title").trim(),
                source = it.optString("feed_title").trim(),
                link = it.optString("link"),
                image = it.optString("image").let { u -> if (u.startsWith("http")) u else "" },
                publishedMs = it.optLong("published_ms"),
            )
        }.filter { it.title.isNotBlank() }
    }.getOrNull()

    private suspend fun latest(token: String): CommandResult = withContext(Dispatchers.IO) {
        runCatching {
            val r = call(token, "GET", "items?view=all&unread_only=1&limit=10", null)
            val arr = r.getJSONArray("items")
            if (arr.length() == 0) {
                CommandResult.Text(
                    "Estás al día: no hay nada sin leer.\n" +
                        "Sigue webs con /rss <web> o desde la app Lector: $APK_URL"
                )
            } else {
                val cards = (0 until arr.length()).map { i ->
                    val it = arr.getJSONObject(i)
                    Card(
                        it.optString("title") + "\n" + it.optString("feed_title"),
                        it.optString("image").ifBlank { null },
                        it.optString("link").ifBlank { null },
                    )
                }
                CommandResult.Cards("Últimos sin leer", cards)
            }
        }.getOrElse { CommandResult.Error(it.message ?: "No se ha podido leer") }
    }

    private suspend fun subscribe(token: String, web: String): CommandResult = withContext(Dispatchers.IO) {
        runCatching {
            val disc = call(token, "POST", "discover", JSONObject().put("url", web))
            val cand = disc.optJSONArray("candidates")?.optJSONObject(0)
                ?: throw IllegalStateException("No he encontrado un RSS en esa web")
            call(token, "POST", "subscribe", JSONObject().put("url", cand.getString("url")))
            CommandResult.Text("Ahora sigues ${cand.optString("title")}. Lo verás en Lector y en Cerca web.")
        }.getOrElse { CommandResult.Error(it.message ?: "No he encontrado un RSS en esa web") }
    }

    /** Abre el lector: la app si está instalada (con una web opcional para añadir), o la descarga de su APK. */
    fun openApp(context: Context, addUrl: String? = null) {
        val installed = runCatching { context.packageManager.getPackageInfo(PKG, 0) }.isSuccess
        val intent = if (installed) {
            android.content.Intent("com.pelrolin.lector.OPEN")
                .setPackage(PKG)
                .apply { if (addUrl != null) putExtra("add_url", addUrl) }
        } else {
            android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(APK_URL))
        }
        runCatching { context.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    const val APK_URL = "https://cerca.example/lector/downloads/lector.apk"

    private fun call(token: String, method: String, path: String, body: JSONObject?): JSONObject {
        val url = URL(API + path)
        val c = url.openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = method
                connectTimeout = 10000
                readTimeout = 30000
                setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val obj = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (code !in 200..299) throw IllegalStateException(obj.optString("message").ifBlank { "Error del servidor ($code)" })
            return obj
        } finally { c.disconnect() }
    }

    data class NewsItem(val title: String, val source: String, val link: String, val image: String, val publishedMs: Long)
}
