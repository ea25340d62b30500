package com.pelrolin.cerca.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import java.io.File

/**
 * Límite de velocidad (km/h) en un punto, leído de la BD que instala [SpeedLimitDbDownloader]
 * (`filesDir/speed_limits_es.sqlite`). Tabla `limits(lat REAL, lng REAL, kmh INTEGER)`: puntos
 * muestreados a lo largo de las vías; gana el más cercano a menos de [MAX_DIST_M].
 * Es síncrono y rápido: se llama desde el callback de ubicación.
 */
object SpeedLimitProvider {
    private const val MAX_DIST_M = 40f
    // ~40 m in degrees of latitude.
    private const val BOX_DEG = 0.00036

    @Volatile private var db: SQLiteDatabase? = null
    @Volatile private var dbStamp = 0L

    fun get(ctx: Context, lat: Double, lng: Double): Int? {
        val d = open(ctx) ?: return null
        val dLng = BOX_DEG / Math.cos(Math.toRadians(lat)).coerceAtLeast(0.1)
        val args = arrayOf((lat - BOX_DEG).toString(), (lat + BOX_DEG).toString(), (lng - dLng).toString(), (lng + dLng).toString())
        var best: Int? = null
        var bestD = MAX_DIST_M
        val out = FloatArray(1)
        d.rawQuery("SELECT lat, lng, kmh FROM limits WHERE lat BETWEEN ? AND ? AND lng BETWEEN ? AND ?", args).use { c ->
            while (c.moveToNext()) {
                Location.distanceBetween(lat, lng, c.getDouble(0), c.getDouble(1), out)
                if (out[0] <= bestD) { bestD = out[0]; best = c.getInt(2) }
            }
        }
        return best
    }

    /** Opens the installed file once; a newer download (other mtime) reopens it. */
    @Synchronized private fun open(ctx: Context): SQLiteDatabase? {
        val f = File(ctx.filesDir, "speed_limits_es.sqlite")
        if (!f.exists()) return null
        if (db == null || f.lastModified() != dbStamp) {
            db?.close()
            db = SQLiteDatabase.openDatabase(f.path, null, SQLiteDatabase.OPEN_READONLY)
            dbStamp = f.lastModified()
        }
        return db
    }
}
