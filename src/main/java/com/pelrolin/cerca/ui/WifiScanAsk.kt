package com.pelrolin.cerca.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.pelrolin.cerca.service.WifiFingerprint

/**
 * Pide «Búsqueda de redes Wi-Fi siempre activa» (scanning sin conexión), que la huella
 * wifi necesita para distinguir la casa de la calle.
 *
 * Ruta directa: abrir el ajuste. Fallback: AlertDialog → ajustes de ubicación.
 */
class WifiScanAsk(
    caller: ActivityResultCaller,
    private val ctx: () -> Context?,
    private val onDone: () -> Unit = {},
) {
    // Launch time of the last request; the result callback measures how fast the user came back
    // against this.
    private var askAt = 0L

    // Registration has to happen before the caller reaches STARTED, so this object must be built
    // during the caller's setup.
    private val launcher: ActivityResultLauncher<Intent> = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // With no context, nothing is recorded and onDone is not called.
        val c = ctx() ?: return@registerForActivityResult
        val on = WifiFingerprint.scanAlwaysOn(c)
        Log.i(TAG, "tras el aviso: búsqueda de redes = $on (${System.currentTimeMillis() - askAt} ms)")
        // If it came back enabled, no cooldown is stored. A return of 1200 ms or more counts as a
        // refusal and starts the weekly cooldown; a quicker return shows the dialog, whose buttons
        // both start it.
        if (!on) {
            // Volvió casi al instante sin activarlo: se explican los pasos con un diálogo.
            if (System.currentTimeMillis() - askAt < 1200) dialog(c) else markAsked(c)
        }
        onDone()
    }

    /** Pide solo si aún no está activo y no se ha preguntado en la última semana. */
    fun askIfNeeded() {
        val c = ctx() ?: return
        val on = WifiFingerprint.scanAlwaysOn(c)
        Log.i(TAG, "búsqueda de redes siempre activa: $on")
        if (on) return
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 7 × 86,400,000 = 604,800,000 ms (one week). A missing key reads as 0, so the first call
        // asks.
        if (System.currentTimeMillis() - prefs.getLong(KEY, 0L) < 7L * 86_400_000L) return
        askNow()
    }

    /** Pide ahora, sin filtro de cooldown ni de «ya preguntado». */
    fun askNow() {
        val c = ctx() ?: return
        askAt = System.currentTimeMillis()
        try {
            // If no activity handles this action, launch throws and the dialog with manual steps
            // is shown.
            launcher.launch(Intent("android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE"))
        } catch (e: Exception) {
            dialog(c)
        }
    }

    private fun markAsked(c: Context) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY, System.currentTimeMillis()).apply()
    }

    private fun dialog(c: Context) {
        AlertDialog.Builder(c)
            .setTitle("Búsqueda de redes Wi-Fi")
            .setMessage(
                "Para saber si sigues en casa aunque el GPS se equivoque, Cerca mira qué redes " +
                    "wifi hay cerca. Activa «Búsqueda de redes Wi-Fi» en los ajustes de " +
                    "ubicación (en Xiaomi: Ubicación › Servicios de ubicación › Búsqueda de " +
                    "Wi-Fi). Funciona con la wifi apagada."
            )
            .setPositiveButton("Abrir ajustes") { _, _ ->
                markAsked(c)
                try {
                    c.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (e: Throwable) {
                    Toast.makeText(c, "Búscalo en Ajustes › Ubicación", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Ahora no") { _, _ -> markAsked(c) }
            .show()
    }

    companion object {
        private const val TAG = "WifiHuella"
        private const val PREFS = "cerca_wifi_huella"
        /**
         * Renaming this key drops every stored cooldown, so everyone gets asked again.
         */
        private const val KEY = "asked_scan3_ms"
    }
}
