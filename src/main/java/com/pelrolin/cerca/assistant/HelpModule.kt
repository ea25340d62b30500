/*
 * Implements the /help command, which lists each module returned by SlashCommandRegistry.all(), in
 * that order. Each module gets a block with its icon and trigger, then its summary and usage, and
 * a tip closes the text, which is returned as plain text.
 */
package com.pelrolin.cerca.assistant

import android.content.Context

/**
 * Comando `/help` — lista todos los módulos registrados con su
 * icono, summary y usage.
 */
object HelpModule : SlashCommandModule {
    override val trigger: String = "help"
    override val usage: String = "/help"
    override val summary: String = "Ver todos los comandos disponibles"
    override val icon: String = "❓"

    /**
     * Context, circle and arguments are not used; the output depends only on the registry.
     */
    override suspend fun run(context: Context, circleId: String, args: String): CommandResult {
        val modules = SlashCommandRegistry.all()
        val sb = StringBuilder()
        sb.append("📋 Comandos disponibles:\n\n")
        for (m in modules) {
            sb.append("${m.icon}  /${m.trigger}\n")
            sb.append("   ${m.summary}\n")
            sb.append("   ${m.usage}\n\n")
        }
        sb.append("Tip: al escribir / se abre un desplegable con esta lista.")
        return CommandResult.Text(sb.toString())
    }
}
