package com.pelrolin.cerca.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.assistant.DestinoProbable
import com.pelrolin.cerca.assistant.DestinoProbable.Propuesta
import com.pelrolin.cerca.service.DestinoWorker
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Respuesta al aviso «¿Vas a X?»: «Ir» confirma el destino y abre el navegador;
 * «Otro» lista las demás propuestas para elegir una o descartarlas todas.
 */
class DestinoActivity : BaseActivity() {

    companion object {
        private const val EXTRA_PS = "propuestas"
        private const val EXTRA_IR = "ir"

        fun irIntent(ctx: Context, primary: Propuesta, ps: List<Propuesta>): Intent =
            otroIntent(ctx, ps).putExtra(EXTRA_IR, ps.indexOf(primary).coerceAtLeast(0))

        fun otroIntent(ctx: Context, ps: List<Propuesta>): Intent =
            Intent(ctx, DestinoActivity::class.java).putExtra(EXTRA_PS, JSONArray(ps.map {
                JSONObject().put("name", it.name).put("lat", it.lat).put("lng", it.lng)
                    .put("puntos", it.puntos).put("porque", it.porque).put("fuente", it.fuente)
                    .put("driveMin", it.driveMin).put("sitioId", it.sitioId)
            }).toString())

        private fun propuestas(i: Intent): List<Propuesta> {
            val a = JSONArray(i.getStringExtra(EXTRA_PS) ?: "[]")
            return (0 until a.length()).map { a.getJSONObject(it) }.map {
                Propuesta(it.getString("name"), it.getDouble("lat"), it.getDouble("lng"),
                    it.getDouble("puntos"), it.getString("porque"), it.getString("fuente"),
                    if (it.has("driveMin")) it.getInt("driveMin") else null,
                    if (it.has("sitioId")) it.getLong("sitioId") else null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationManagerCompat.from(this).cancel(DestinoWorker.ID)
        val ps = propuestas(intent)
        if (intent.hasExtra(EXTRA_IR)) { ir(ps[intent.getIntExtra(EXTRA_IR, 0)]); return }
        title = "¿A dónde vas?"
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        for (p in ps.drop(1)) box.addView(Button(this).apply {
            text = p.name + (p.driveMin?.let { " · $it min" } ?: "") + "\n" + p.porque
            setOnClickListener { ir(p) }
        })
        box.addView(Button(this).apply {
            text = if (ps.size > 1) "Ninguno de estos" else "No voy a ${ps.firstOrNull()?.name.orEmpty()}"
            setOnClickListener {
                lifecycleScope.launch { DestinoProbable.rechazar(this@DestinoActivity, ps); toast("Vale, lo apunto"); finish() }
            }
        })
        setContentView(box)
    }

    /** Confirma el destino, abre el navegador y se cierra. */
    private fun ir(p: Propuesta) {
        lifecycleScope.launch {
            DestinoProbable.confirmar(this@DestinoActivity, p)
            Navigator.go(this@DestinoActivity, p.lat, p.lng)
            finish()
        }
    }
}
