package com.pelrolin.cerca.family

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import com.pelrolin.cerca.db.ParkingDatabase
import kotlinx.coroutines.runBlocking

class SessionProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /** Exponemos identidad, miembros y lugares guardados a apps hermanas.
     *  Solo las firmadas con la misma firma pueden leerlo — a las demás se
     *  les lanza SecurityException.
     *
     *  - `content://…/places`:  lugares guardados con lat/lng, radio y color
     *  - `content://…/members`: id + nombre + avatar de los miembros
     *  - cualquier otra ruta:   token + nombre + email del usuario */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val ctx = context ?: return null
        val caller = Binder.getCallingUid()
        val self = android.os.Process.myUid()
        // Comparing signatures by uid lets this app's own calls through as well as sibling apps
        // signed with the same key.
        if (ctx.packageManager.checkSignatures(caller, self) != PackageManager.SIGNATURE_MATCH) {
            throw SecurityException("Solo para apps firmadas por pelrolin")
        }
        // Only the last path segment is checked, so any path ending in "places" or "members" is
        // routed here.
        if (uri.lastPathSegment == "places") return placesCursor(ctx)
        if (uri.lastPathSegment == "members") {
            // Miembros de los círculos del user: id + nombre + avatar.
            val mc = MatrixCursor(arrayOf("id", "name", "avatar"))
            // Any failure, including in runBlocking on the binder thread, returns an empty cursor,
            // not an error.
            val rows: List<Triple<String, String, String>> = try {
                runBlocking { MemberWatches.members(ctx) }
            } catch (_: Throwable) { emptyList() }
            rows.forEach { (id, name, avatar) -> mc.addRow(arrayOf(id, name, avatar)) }
            return mc
        }
        val prefs = ctx.getSharedPreferences("cerca_identity", Context.MODE_PRIVATE)
        val mc = MatrixCursor(arrayOf("token", "name", "email"))
        val email = prefs.getString("email", null)
        val token = prefs.getString("token", null)
        // Unless registered with both email and token non-blank, the cursor has its columns but
        // zero rows.
        if (prefs.getBoolean("registered", false) &&
            !email.isNullOrBlank() && !token.isNullOrBlank()
        ) {
            mc.addRow(arrayOf(token, prefs.getString("display_name", "") ?: "", email))
        }
        return mc
    }

    private fun placesCursor(ctx: Context): Cursor {
        val mc = MatrixCursor(
            arrayOf("id", "name", "lat", "lng", "radius", "icon", "color"),
        )
        // ContentProvider.query es síncrono, así que bloqueamos con runBlocking.
        val places = try {
            runBlocking {
                ParkingDatabase.get(ctx).placeDao().all()
            }
        } catch (_: Throwable) { emptyList() }
        // Sorted by name ignoring case, so "casa" and "Casa" sort together.
        places.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }).forEach { p ->
            mc.addRow(arrayOf(
                p.id,
                p.name,
                p.lat,
                p.lng,
                p.radiusM,
                p.icon ?: "",
                p.colorArgb,
            ))
        }
        return mc
    }

    /**
     * Read-only: writes are no-ops that return null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
