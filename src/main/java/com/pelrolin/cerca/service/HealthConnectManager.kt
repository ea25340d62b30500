package com.pelrolin.cerca.service

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.pelrolin.cerca.db.RouteEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Integración con Health Connect:
 *
 *  - **Lee** `StepsRecord.COUNT_TOTAL` (suma de pasos).
 *  - **Escribe** una `ExerciseSessionRecord` por cada ruta terminada
 *    (walking/running/cycling).
 *
 * Si Health Connect no está disponible o faltan permisos, las funciones
 * devuelven null/no-op. Los permisos se consultan al SDK en cada llamada.
 */
object HealthConnectManager {

    /** Permisos de lectura de pasos. */
    val READ_PERMISSIONS: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
    )

    /** Permisos de escritura de sesiones de ejercicio. */
    val WRITE_PERMISSIONS: Set<String> = setOf(
        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
    )

    /** Unión de permisos de lectura y escritura. */
    val ALL_PERMISSIONS: Set<String> = READ_PERMISSIONS + WRITE_PERMISSIONS

    /** Estado del SDK como `Int`.
     *  - [HealthConnectClient.SDK_AVAILABLE]: todo OK.
     *  - [HealthConnectClient.SDK_UNAVAILABLE]: app no instalada.
     *  - [HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED]:
     *    el usuario tiene que actualizar Health Connect.
     */
    fun availability(context: Context): Int =
        HealthConnectClient.getSdkStatus(context)

    fun isAvailable(context: Context): Boolean =
        availability(context) == HealthConnectClient.SDK_AVAILABLE

    /** Obtiene el cliente o null si Health Connect no se puede usar. */
    fun client(context: Context): HealthConnectClient? {
        // Any failure while creating the client is treated the same as Health Connect being
        // unavailable.
        return try {
            if (isAvailable(context)) HealthConnectClient.getOrCreate(context) else null
        } catch (_: Throwable) {
            null
        }
    }

    /** Set de permisos que el usuario tiene concedidos ahora. */
    suspend fun grantedPermissions(context: Context): Set<String> {
        // Without a client the set is empty, so both permission checks report false.
        val c = client(context) ?: return emptySet()
        return c.permissionController.getGrantedPermissions()
    }

    suspend fun canReadSteps(context: Context): Boolean =
        grantedPermissions(context).containsAll(READ_PERMISSIONS)

    suspend fun canWriteExercise(context: Context): Boolean =
        grantedPermissions(context).containsAll(WRITE_PERMISSIONS)

    /** Pasos de hoy según el reloj local. Devuelve null si:
     *  - HC no está disponible
     *  - el usuario no otorgó permiso de lectura
     *  - la agregación falla
     */
    suspend fun readTodaySteps(context: Context): Long? {
        val today = LocalDate.now(ZoneId.systemDefault())
        return readStepsForDay(context, today)
    }

    /**
     * Pasos de un día local concreto `[day 00:00, day+1 00:00)`.
     * Devuelve null si no hay acceso o la agregación falla.
     */
    suspend fun readStepsForDay(context: Context, day: LocalDate): Long? {
        val c = client(context) ?: return null
        if (!canReadSteps(context)) return null
        val zone = ZoneId.systemDefault()
        val start = day.atStartOfDay(zone).toInstant()
        // Bounds come from local midnights, so a day with a daylight-saving change spans 23 or 25
        // hours, not a fixed 24.
        val end = day.plusDays(1).atStartOfDay(zone).toInstant()
        // Si pedimos el día de hoy, el extremo se limita a "ahora".
        val effectiveEnd = if (end.isAfter(Instant.now())) Instant.now() else end
        // Future days, and the exact instant of local midnight today, give an empty or inverted
        // range, so null is returned instead of querying.
        if (!effectiveEnd.isAfter(start)) return null
        return try {
            val result = c.aggregate(
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, effectiveEnd),
                ),
            )
            // Null when the aggregation has no value for the metric, so null can also mean no step
            // data.
            result[StepsRecord.COUNT_TOTAL]
        } catch (_: Throwable) {
            null
        }
    }

    /** Escribe una sesión de ejercicio a partir de una ruta terminada.
     *  No-op si la ruta no tiene modo conocido, no tiene fin, o el
     *  usuario no otorgó permiso de escritura. */
    suspend fun writeExerciseSession(context: Context, route: RouteEntity) {
        val c = client(context) ?: return
        if (!canWriteExercise(context)) return
        val end = route.endMs ?: return
        val mode = route.mode ?: return
        // Only these three exact mode strings produce a session; any other value, including a
        // different case, writes nothing.
        val type = when (mode) {
            "walking" -> ExerciseSessionRecord.EXERCISE_TYPE_WALKING
            "cycling" -> ExerciseSessionRecord.EXERCISE_TYPE_BIKING
            "running" -> ExerciseSessionRecord.EXERCISE_TYPE_RUNNING
            else -> return
        }

        // Titles mirror the type mapping above, which has already returned for any other mode.
        val title = when (route.mode) {
            "walking" -> "Paseo (Cerca)"
            "cycling" -> "Bici (Cerca)"
            "running" -> "Carrera (Cerca)"
            else -> "Actividad (Cerca)"
        }
        // Uses the default locale, so 5234 m gives "5.23 km — Cerca" or "5,23 km — Cerca"
        // depending on the device.
        val notes = "%.2f km — Cerca".format(route.distanceMeters / 1000.0)

        val record = ExerciseSessionRecord(
            startTime = Instant.ofEpochMilli(route.startMs),
            startZoneOffset = null,
            endTime = Instant.ofEpochMilli(end),
            endZoneOffset = null,
            metadata = Metadata.activelyRecorded(Device(type = Device.TYPE_PHONE)),
            exerciseType = type,
            title = title,
            notes = notes,
        )

        // The caller gets no signal whether the session was stored.
        try {
            c.insertRecords(listOf(record))
        } catch (_: Throwable) {
            // Los fallos de inserción se ignoran.
        }
    }
}
