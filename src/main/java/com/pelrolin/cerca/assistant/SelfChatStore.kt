package com.pelrolin.cerca.assistant

import android.content.Context
import android.content.SharedPreferences
import com.pelrolin.cerca.family.VaultSync
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Per-circle chat history for the assistant: user prompts, assistant replies
 * and error entries.
 *
 * Stored as a JSON array under SharedPreferences key `notes:{circleId}`.
 * Every write requests a vault sync.
 */
object SelfChatStore {

    private const val PREFS = "cerca_self_chat"

    data class Note(
        val id: String,
        val text: String,
        val kind: Kind,
        val timestampMs: Long,
        val photoUrl: String? = null,
        val tapUrl: String? = null,
        /**
         * User-set "starred" flag. Pinned notes are never swept by
         * [purgeStaleBotNotes]. JSON serialization omits the field on false.
         */
        val pinned: Boolean = false,
    ) {
        enum class Kind { USER, ASSISTANT, ERROR }

        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("text", text)
            put("kind", kind.name)
            put("ts", timestampMs)
            if (photoUrl != null) put("photo", photoUrl)
            if (tapUrl != null) put("tap", tapUrl)
            // Omit when false to keep on-disk size flat for the common case.
            if (pinned) put("pinned", true)
        }
    }

    // ─── Read ────────────────────────────────────────────────────────────────

    fun load(context: Context, circleId: String): List<Note> {
        val raw = prefs(context).getString(keyOf(circleId), null) ?: return emptyList()
        // A missing key means no history yet, so an empty list is returned without parsing.
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // One bad entry empties the whole result, not just that entry. This covers a
                    // missing id, text or ts, or a kind name not in Kind, because the catch
                    // returns an empty list.
                    add(
                        Note(
                            id = o.getString("id"),
                            text = o.getString("text"),
                            kind = Note.Kind.valueOf(o.optString("kind", "USER")),
                            timestampMs = o.getLong("ts"),
                            photoUrl = o.optString("photo").ifBlank { null },
                            tapUrl = o.optString("tap").ifBlank { null },
                            pinned = o.optBoolean("pinned", false),
                        ),
                    )
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    // ─── Write ───────────────────────────────────────────────────────────────

    fun append(context: Context, circleId: String, note: Note) {
        // Each call reloads and rewrites the whole array.
        val current = load(context, circleId).toMutableList()
        current.add(note)
        save(context, circleId, current)
    }

    /**
     * Deletes a single note by id. Leaves the list unchanged if no note
     * matches the id.
     */
    fun delete(context: Context, circleId: String, noteId: String) {
        // Saves even when no id matches, so a vault sync is still requested.
        val remaining = load(context, circleId).filter { it.id != noteId }
        save(context, circleId, remaining)
    }

    /**
     * Flip the pinned flag on a single note. Pinned notes are exempt from
     * [purgeStaleBotNotes]. Leaves the list unchanged if the note isn't found.
     */
    fun setPinned(context: Context, circleId: String, noteId: String, pinned: Boolean) {
        val list = load(context, circleId).map {
            if (it.id == noteId) it.copy(pinned = pinned) else it
        }
        save(context, circleId, list)
    }

    /**
     * Drop bot-generated transcript notes older than [cutoffMs]. Only removes
     * [Note.Kind.ASSISTANT] and [Note.Kind.ERROR] entries — user-authored
     * prompts are preserved.
     *
     * Pinned notes are also exempt regardless of age. Returns the number of
     * notes removed.
     */
    fun purgeStaleBotNotes(context: Context, circleId: String, cutoffMs: Long): Int {
        val all = load(context, circleId)
        // The cutoff is inclusive. With cutoffMs = 1000, an ASSISTANT note at ts 1000 stays and
        // one at 999 is dropped.
        val kept = all.filter { note ->
            note.pinned ||
                note.kind == Note.Kind.USER ||
                note.timestampMs >= cutoffMs
        }
        // When nothing is removed there is no write and no sync request.
        if (kept.size == all.size) return 0
        save(context, circleId, kept)
        return all.size - kept.size
    }

    fun clear(context: Context, circleId: String) {
        // Removes the key directly instead of going through save, so no vault sync is requested
        // here.
        prefs(context).edit().remove(keyOf(circleId)).apply()
    }

    /**
     * Notes made here always start unpinned, with a random UUID id and a wall-clock timestamp.
     */
    fun newNote(text: String, kind: Note.Kind, photoUrl: String? = null, tapUrl: String? = null): Note =
        Note(UUID.randomUUID().toString(), text, kind, System.currentTimeMillis(), photoUrl, tapUrl)

    // ─── Internal ────────────────────────────────────────────────────────────

    private fun save(context: Context, circleId: String, notes: List<Note>) {
        val arr = JSONArray()
        for (n in notes) arr.put(n.toJson())
        // apply() writes to disk in the background, but later reads see the new value at once.
        prefs(context).edit().putString(keyOf(circleId), arr.toString()).apply()
        VaultSync.requestSync(context)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * circleId is used verbatim, so each distinct string gets its own history.
     */
    private fun keyOf(circleId: String) = "notes:$circleId"
}
