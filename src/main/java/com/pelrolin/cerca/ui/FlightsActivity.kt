/*
 * Shows a flights web page inside a WebView and passes it the session token and active circle id.
 * onCreate closes with a toast unless a registered identity with a non-blank token exists.
 * Otherwise it builds the WebView, keeps pages under URL in the app and opens other links
 * externally. Once the page calls Android.onReady(), the bridge hands the token and circle id to
 * window.startFlights. Debug builds can also post a fake flight notification from an intent extra.
 */
package com.pelrolin.cerca.ui

import android.os.Bundle
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.pelrolin.cerca.BuildConfig
import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.service.FlightNotifier

import org.json.JSONObject

class FlightsActivity : AppCompatActivity() {

    companion object {
        /**
         * Used as a plain prefix, both to allow in-app navigation and to decide whether the bridge
         * may send the token.
         */
        private const val URL = "https://cerca-app.example/cerca/app/flights.html"
    }

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Vuelos"

        // Solo debug: `--es testFlight <evento>` dispara una notificación de
        // vuelo falsa con datos fijos.
        if (BuildConfig.DEBUG)
            // ETA is now plus 9600 seconds, i.e. 2 h 40 min after the fake event timestamp.
            intent.getStringExtra("testFlight")?.let { ev ->
                FlightNotifier.post(
                    this, mapOf(
                        "event" to ev, "name" to "Marta",
                        "from" to "MAD", "to" to "ACE",
                        "eta" to (System.currentTimeMillis() / 1000 + 9600).toString(),
                        "ts" to (System.currentTimeMillis() / 1000).toString(),
                        "hex" to "4ca9ec", "callsign" to "RYR3BK",
                    )
                )
            }

        // El token real nunca viaja por URL: se entrega vía JS tras cargar.
        val id = CercaIdentityStore.identity.value
        if (id == null || !id.registered || id.token.isBlank()) {
            Toast.makeText(this, "Inicia sesión en Cerca para ver los vuelos", Toast.LENGTH_LONG).show()
            // Returning here leaves web uninitialized, which onDestroy has to allow for.
            finish(); return
        }

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                    val u = req.url.toString()
                    // False lets the WebView load the page itself; runCatching drops a failed
                    // external launch, such as when no app handles the link.
                    return if (u.startsWith(URL)) false else {
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, req.url)) }
                        true
                    }
                }
            }
            addJavascriptInterface(Bridge(id.token), "Android")
        }
        setContentView(web)
        web.loadUrl(URL)

        // Botón atrás → cerrar la actividad.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finish()
        })
    }

    override fun onDestroy() {
        // Guard needed because the no-session path finishes before web is assigned.
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    private inner class Bridge(private val token: String) {
        @JavascriptInterface
        fun onReady() {
            // JavascriptInterface calls arrive off the main thread, and WebView must only be
            // touched on the UI thread.
            runOnUiThread {
                // Checked again at call time so a page outside URL never receives the token.
                if (web.url?.startsWith(URL) != true) return@runOnUiThread
                // With no active circle the page receives an empty string, not null.
                val circleId = ActiveCircleStore.get(this@FlightsActivity) ?: ""
                web.evaluateJavascript(
                    "window.startFlights(${JSONObject.quote(token)}, ${JSONObject.quote(circleId)})", null,
                )
            }
        }
    }
}
