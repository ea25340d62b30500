package com.pelrolin.cerca.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Navegación delegada en la app de mapas: primero intenta la navegación de
 * Google Maps (a pie o en coche según [walking]); si no está, abre un intent
 * "geo:" con el punto marcado; si no hay ninguna app de mapas, avisa con un Toast.
 */
object Intents {
    fun openNavigation(context: Context, lat: Double, lng: Double, walking: Boolean) {
        // Google Maps navigation mode: "w" is walking, "d" is driving.
        val mode = if (walking) "w" else "d"
        val nav = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng&mode=$mode"))
            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // Checking for a handler first avoids ActivityNotFoundException when none is installed.
        if (nav.resolveActivity(context.packageManager) != null) {
            context.startActivity(nav)
            return
        }
        // The text in parentheses labels the marked pin.
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(Aparcamiento)"))
            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        if (geo.resolveActivity(context.packageManager) != null) {
            context.startActivity(geo)
        } else {
            Toast.makeText(context, "No hay app de mapas instalada", Toast.LENGTH_SHORT).show()
        }
    }
}
