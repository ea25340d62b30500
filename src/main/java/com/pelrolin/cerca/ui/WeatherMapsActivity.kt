/*
 * Shows an embedded wind map in a WebView, centred on the phone's last known position. onCreate
 * prepares the toolbar, WebView and spinner, then launches a lifecycle coroutine that waits for a
 * location and only then builds and loads the URL. The page-finished callback hides the spinner
 * that loadWindy shows. MADRID is the fallback when permission is missing, the cached location is
 * null, the task fails or a SecurityException is thrown.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.android.material.appbar.MaterialToolbar
import com.pelrolin.cerca.R
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Mapa meteorológico in-app con el embed de windy.com (capa de viento), sin redirigir
 * a un navegador. Centra por GPS del teléfono si tiene permiso; si no, cae en Madrid.
 */
class WeatherMapsActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var loading: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather_maps)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        webView = findViewById(R.id.webview)
        loading = findViewById(R.id.loading)
        setupWebView()

        // Runs in lifecycleScope, so destroying the activity cancels the wait and loadWindy is
        // then never called.
        lifecycleScope.launch {
            val (lat, lng) = fetchLocationOrDefault()
            loadWindy(lat, lng)
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy so it is released while the activity
        // still exists.
        webView.destroy()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Wide viewport plus overview mode fits the page's width to the screen.
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
        }
        webView.webViewClient = object : WebViewClient() {
            // This fires after every finished load, hiding the spinner that loadWindy makes
            // visible.
            override fun onPageFinished(view: WebView?, url: String?) {
                loading.visibility = View.GONE
            }
        }
    }

    private fun loadWindy(lat: Double, lng: Double) {
        loading.visibility = View.VISIBLE
        // Each placeholder appears twice in the template, and String.replace replaces every
        // occurrence, so both pairs get the same values, e.g. lat 40.4168 becomes "40.4168".
        val url = WINDY_URL_TEMPLATE.replace("{lat}", lat.toString()).replace("{lng}", lng.toString())
        webView.loadUrl(url)
    }

    /**
     * Última ubicación conocida si hay permiso y proveedor, si no Madrid. Sin
     * peticiones activas de ubicación: solo lee el caché del sistema.
     */
    private suspend fun fetchLocationOrDefault(): Pair<Double, Double> {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return MADRID

        val client = LocationServices.getFusedLocationProviderClient(this)
        // A Task calls either its success or its failure listener, so the continuation resumes
        // just once.
        return suspendCancellableCoroutine { cont ->
            try {
                client.lastLocation.addOnSuccessListener { loc ->
                    cont.resume(if (loc != null) loc.latitude to loc.longitude else MADRID)
                }.addOnFailureListener {
                    cont.resume(MADRID)
                }
            } catch (e: SecurityException) {
                cont.resume(MADRID)
            }
        }
    }

    companion object {
        /**
         * Latitude first, then longitude, matching the (lat, lng) destructuring in onCreate.
         */
        private val MADRID = 40.4168 to -3.7038
        private const val WINDY_URL_TEMPLATE =
            "https://embed.windy.com/embed2.html?lat={lat}&lon={lng}&detailLat={lat}&detailLon={lng}&zoom=7&level=surface&overlay=wind&menu=&message=&marker=&calendar=now&pressure=&type=map&location=coordinates&metricWind=default&metricTemp=default&radarRange=-1"
    }
}
