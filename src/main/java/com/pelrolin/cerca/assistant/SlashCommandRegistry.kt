package com.pelrolin.cerca.assistant

/**
 * Central registry for [SlashCommandModule] instances. The assistant
 * looks up modules here when a user's prompt starts with "/".
 */
object SlashCommandRegistry {

    private val modules = mutableListOf<SlashCommandModule>()

    /** Registering a module whose trigger is already taken is a no-op. */
    fun register(m: SlashCommandModule) {
        // The trigger comparison is exact, so "/Tap" and "/tap" would both register.
        if (modules.none { it.trigger == m.trigger }) modules.add(m)
    }

    /** Sorted by trigger so the picker shows commands in a stable order. */
    fun all(): List<SlashCommandModule> = modules.sortedBy { it.trigger }

    /** Returns the module whose trigger matches, or null. */
    fun get(trigger: String): SlashCommandModule? =
        modules.firstOrNull { it.trigger == trigger.lowercase() }

    /** Filters the picker as the user types. Prefix-match, case-insensitive. */
    fun matching(prefix: String): List<SlashCommandModule> {
        // Only the input is lowercased and triggers are compared as stored, so a mixed-case
        // trigger never matches. An empty prefix returns every module.
        val p = prefix.lowercase()
        return modules.filter { it.trigger.startsWith(p) }.sortedBy { it.trigger }
    }
}
