/*
 * Downloads the version JSON from UpdateChecker.versionUrl on the IO dispatcher, then on the main
 * thread turns each entry of its "changelog" array into a vertical block of views appended to the
 * container. onCreate binds the toolbar, container and status before loadChangelog runs, because
 * the coroutine writes to both lateinit fields. A download failure and a parse failure show
 * different status messages, and the status view is hidden only once the array has been read.
 */
package com.pelrolin.cerca.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.pelrolin.cerca.R
import com.pelrolin.cerca.update.UpdateChecker

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Pantalla "Historial de versiones": renderiza el array `changelog` de
 * `version.json` (servido por el servidor).
 */
class ChangelogActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_changelog)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        container = findViewById(R.id.container)
        status = findViewById(R.id.status)

        loadChangelog()
    }

    private fun loadChangelog() {
        // Launched in lifecycleScope, so the request is cancelled when the activity is destroyed
        // instead of touching dead views.
        lifecycleScope.launch {
            val json = withContext(Dispatchers.IO) {
                try {
                    // The millisecond timestamp query parameter makes every request URL different
                    // from the previous one.
                    val url = URL("${UpdateChecker.versionUrl}?t=${System.currentTimeMillis()}")
                    url.openStream().bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    // Any network or read error is reduced to null and reported on the main thread
                    // below.
                    null
                }
            }
            if (json == null) {
                status.text = "Sin conexión. No se pudo cargar el historial."
                return@launch
            }
            try {
                // Malformed JSON or a missing "changelog" key throws here and lands in the
                // parse-error branch.
                val reader = JSONObject(json)
                val changelog = reader.getJSONArray("changelog")
                status.visibility = View.GONE
                for (i in 0 until changelog.length()) {
                    val entry = changelog.getJSONObject(i)
                    container.addView(buildEntryView(entry))
                }
            } catch (e: Exception) {
                status.text = "El historial no se pudo interpretar."
            }
        }
    }

    private fun buildEntryView(entry: JSONObject): View {
        // The opt defaults keep odd entries renderable: a missing versionCode gives -1, which
        // never marks the entry as installed, and a missing name shows "v?".
        val versionCode = entry.optInt("versionCode", -1)
        val versionName = entry.optString("versionName", "?")
        val date = entry.optString("date", "")
        val changes = entry.optJSONArray("changes")

        // versionCode de esta compilación
        val installed = versionCode == 267

        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(20))
        }

        val header = TextView(this).apply {
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor(if (installed) "#1976D2" else "#212121"))
            text = if (installed) {
                "v$versionName — $date  ·  instalada"
            } else {
                "v$versionName — $date"
            }
        }
        wrap.addView(header)

        if (changes != null) {
            for (k in 0 until changes.length()) {
                // Non-string or empty elements come back as "" and are skipped, so no empty
                // bullets are drawn.
                val line = changes.optString(k, "")
                if (line.isBlank()) continue
                wrap.addView(TextView(this).apply {
                    textSize = 14f
                    setTextColor(Color.parseColor("#424242"))
                    text = "•  $line"
                    setPadding(dp(4), dp(6), 0, 0)
                })
            }
        }

        val divider = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)
            )
            setBackgroundColor(Color.parseColor("#22000000"))
            (layoutParams as? LinearLayout.LayoutParams)?.topMargin = dp(12)
        }
        wrap.addView(divider)

        return wrap
    }

    /**
     * The result truncates toward zero, e.g. 20dp at density 2.625 gives 52.5 and becomes 52px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
