package com.pelrolin.cerca.assistant

import android.content.Context

/**
 * A slash command the user types in the Self-Chat assistant.
 *
 * Implementations are registered via [SlashCommandRegistry.register].
 */
interface SlashCommandModule {
    /** Slash trigger including the leading "/" (e.g. "/tap"). Lowercase. */
    val trigger: String

    /** Short one-line label shown in the picker. */
    val summary: String

    /** Usage hint shown below the summary. */
    val usage: String

    /** Icon name for the picker. */
    val icon: String

    /** Runs the command and returns a [CommandResult]. */
    suspend fun run(context: Context, circleId: String, args: String): CommandResult
}
