/*
 * Implements the /auto slash command as a bridge to the companion package PKG: it opens that app,
 * lists the automations read from its content provider, or triggers one by name. run first checks
 * isInstalled and, if the package is missing, only replies with the download link. An empty
 * argument opens the app, "lista" formats every row from list, and any other text is matched
 * against names and sent as a RUN broadcast restricted by PERMISSION. openApp is a separate entry
 * point that opens the app or the download link. Failures become empty lists, error results or
 * silence, never exceptions.
 */
package com.pelrolin.cerca.assistant

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Puente con la app Automatizaciones. Lee qué automatizaciones tiene
 * configuradas mediante su content provider, las lista, abre la app y lanza
 * una. Todo best-effort: si la app Automatizaciones no está instalada en este
 * móvil, /auto solo indicará que no está instalada y dónde descargarla.
 */
object AutomationsModule : SlashCommandModule {

    override val trigger = "auto"
    override val icon = "⏰"
    override val summary = "Automatizaciones de este móvil"
    override val usage = "/auto [lista | nombre]"

    private const val PKG = "com.pelrolin.automatizaciones"
    private const val PERMISSION = "com.pelrolin.permission.AUTOMATIONS"
    private const val APK_URL = "https://downloads.example/automatizaciones/downloads/automatizaciones.apk"
    /**
     * The provider's rows must expose id, name, enabled and summary columns, which list reads by
     * column name.
     */
    private val LIST_URI = Uri.parse("content://$PKG/automations")

    /**
     * One provider row: name and summary become empty strings when the column is null, and enabled
     * is true only when the integer is exactly 1.
     */
    data class Auto(
        val id: String,
        val name: String,
        val enabled: Boolean,
        val summary: String,
    )

    override suspend fun run(context: Context, circleId: String, args: String): CommandResult {
        if (!isInstalled(context)) {
            return CommandResult.Text(
                "⏰ Automatizaciones\n\n" +
                    "No está instalada en este móvil. Descárgala:\n" +
                    APK_URL
            )
        }
        // Surrounding whitespace is dropped, so "  lista " still lists and a blank argument counts
        // as empty.
        val arg = args.trim()
        if (arg.isEmpty()) {
            val opened = runCatching {
                // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity; if
                // nothing handles the OPEN action, the exception becomes the error reply.
                context.startActivity(
                    Intent("$PKG.OPEN").setPackage(PKG).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.isSuccess
            return if (opened) CommandResult.Text("⏰ Abriendo Automatizaciones…")
            else CommandResult.Error("No se pudo abrir Automatizaciones")
        }
        // Read once and shared by the listing and the name lookup, so a failed query looks the
        // same as having no automations.
        val all = list(context)
        if (arg.equals("lista", ignoreCase = true)) {
            if (all.isEmpty()) {
                return CommandResult.Text("⏰ No hay automatizaciones en este móvil. Escribe /auto para crear una.")
            }
            // Disabled entries get a hollow bullet, each summary sits on an indented second line,
            // and entries are separated by a blank line.
            return CommandResult.Text(
                "⏰ Automatizaciones de este móvil\n\n" +
                    all.joinToString("\n\n") { a ->
                        val state = if (a.enabled) "• " else "◦ (desactivada) "
                        val name = a.name.ifBlank { "Sin nombre" }
                        "$state$name" + "\n  ${a.summary}"
                    }
            )
        }
        // Whole-name, case-insensitive match: "ALARMA" matches "Alarma"; with duplicate names, the
        // first row returned by the provider wins.
        val match = all.firstOrNull { it.name.equals(arg, ignoreCase = true) }
            ?: return CommandResult.Error("No hay ninguna automatización llamada «$arg». Mira /auto lista")
        // Only receivers holding PERMISSION get this broadcast, and nothing comes back, so the
        // reply confirms sending, not execution.
        context.sendBroadcast(
            Intent("$PKG.RUN").setPackage(PKG).putExtra("id", match.id),
            PERMISSION,
        )
        return CommandResult.Text("⏰ Lanzada «${match.name}»")
    }

    /**
     * Same OPEN action as run but with no reply; without the package it opens the download link
     * instead, and start failures are ignored.
     */
    fun openApp(context: Context) {
        val intent = if (isInstalled(context)) {
            Intent("$PKG.OPEN").setPackage(PKG)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL))
        }
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * getPackageInfo throws when the package is absent; runCatching turns that into false.
     */
    private fun isInstalled(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo(PKG, 0) }.isSuccess

    /**
     * Any exception or a null cursor yields an empty list; use closes the cursor even if a column
     * is missing.
     */
    private fun list(context: Context): List<Auto> = runCatching {
        context.contentResolver.query(LIST_URI, null, null, null, null)?.use { c ->
            val out = mutableListOf<Auto>()
            while (c.moveToNext()) {
                out += Auto(
                    id = c.getString(c.getColumnIndexOrThrow("id")),
                    name = c.getString(c.getColumnIndexOrThrow("name")) ?: "",
                    enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) == 1,
                    summary = c.getString(c.getColumnIndexOrThrow("summary")) ?: "",
                )
            }
            out
        }
    }.getOrNull().orEmpty()
}
