/*
 * Wraps the app database behind a single shared instance and exposes parkings, routes with their
 * points, places, weekly reports, the user profile and achievements, either as Flows to observe or
 * as suspend calls for one-shot reads and writes. Inserts and deletes of parkings, and inserts,
 * updates and deletes of places, are followed by a vault sync request. Route deletions also remove
 * the route's thumbnail file. A route is created open with startRoute, grown with addRoutePoint
 * and updateRouteProgress, and finished with closeRoute, while closeOrphanRoutes finishes sessions
 * that stopped getting points. Several members are aliases that forward to another member.
 */
package com.pelrolin.cerca.db

import android.content.Context
import android.location.Location
import com.pelrolin.cerca.family.RouteShareSync
import com.pelrolin.cerca.family.VaultSync
import com.pelrolin.cerca.service.AddressResolver
import com.pelrolin.cerca.service.RouteThumbnailGenerator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * The constructor is private, so instances come only from get in the companion.
 */
class ParkingRepository private constructor(context: Context) {

    /**
     * The application context is kept instead of the caller's, so the singleton never holds on to
     * an activity; it is used for thumbnails, sync and upload calls.
     */
    private val appContext = context.applicationContext

    private val db = ParkingDatabase.get(context)
    private val parkingDao = db.parkingDao()
    private val routeDao = db.routeDao()
    private val routePointDao = db.routePointDao()
    private val placeDao = db.placeDao()
    private val reportDao = db.weeklyReportDao()
    private val userProfileDao = db.userProfileDao()
    private val achievementDao = db.achievementDao()

    fun parkings(): Flow<List<ParkingEntity>> = parkingDao.observeAll()
    suspend fun latestParking(): ParkingEntity? = parkingDao.latest()
    /**
     * The sync is requested only after the insert returns, so it runs once the row is stored; the
     * new row id is passed through.
     */
    suspend fun insertParking(p: ParkingEntity): Long {
        val id = parkingDao.insert(p)
        vaultChanged()
        return id
    }
    suspend fun deleteParking(id: Long) {
        parkingDao.deleteById(id)
        vaultChanged()
    }
    /**
     * also runs vaultChanged after the DAO delete and still returns the DAO result unchanged.
     */
    suspend fun deleteParkingsBefore(ms: Long) = parkingDao.deleteBefore(ms).also { vaultChanged() }
    suspend fun deleteAllParkings() = parkingDao.deleteAll().also { vaultChanged() }
    suspend fun updateParkingAddress(id: Long, address: String) =
        parkingDao.updateAddress(id, address)
    suspend fun parkingsWithoutAddress(): List<ParkingEntity> = parkingDao.withoutAddress()

    fun getParkings(): Flow<List<ParkingEntity>> = parkings()
    /**
     * first() takes the flow's current emission as a one-time snapshot instead of staying
     * subscribed.
     */
    suspend fun getParkingsNow(): List<ParkingEntity> = parkingDao.observeAll().first()
    suspend fun getAllOnce(): List<ParkingEntity> = getParkingsNow()
    suspend fun upsert(p: ParkingEntity): Long = insertParking(p)
    suspend fun deleteParking(p: ParkingEntity) = deleteParking(p.id)
    /** Vuelve a insertar la fila borrada con su mismo id (deshacer). */
    suspend fun restoreParking(p: ParkingEntity) { insertParking(p) }
    suspend fun updateAddress(id: Long, address: String) = updateParkingAddress(id, address)

    /** Da dirección al aparcamiento principal (el último), el que encabeza la lista. */
    suspend fun ensurePrimaryParking() {
        // Only the newest parking is looked at; it returns quietly when there is none or it
        // already has a non-blank address.
        val p = parkingDao.latest() ?: return
        if (!p.address.isNullOrBlank()) return
        val addr = AddressResolver.reverse(p.lat, p.lng)
        // A null or blank lookup result leaves the row untouched, so a later call can try again.
        if (!addr.isNullOrBlank()) updateParkingAddress(p.id, addr)
    }

    /** Borra todos los aparcamientos y todas las rutas. */
    suspend fun deleteAll() {
        // deleteAllRoutes also removes each route's thumbnail, which a plain DAO delete would not.
        deleteAllParkings()
        deleteAllRoutes()
    }

    fun routes(): Flow<List<RouteEntity>> = routeDao.observeAll()
    fun routesForDay(fromMs: Long, toMs: Long, minDist: Double): Flow<List<RouteEntity>> =
        routeDao.observeDay(fromMs, toMs, minDist)
    suspend fun openRoute(): RouteEntity? = routeDao.openSession()
    /**
     * A new route starts open, with endMs null and distance 0.0; the returned row id is what
     * callers pass as routeId to the progress, point and close calls.
     */
    suspend fun startRoute(startedAt: Long, mode: String? = null): Long =
        routeDao.insert(RouteEntity(startMs = startedAt, endMs = null, distanceMeters = 0.0, mode = mode))

    suspend fun updateRouteProgress(
        routeId: Long,
        distanceM: Double,
        steps: Int = 0,
        movingMs: Long = 0L,
        mode: String? = null
    ) = routeDao.updateProgress(routeId, distanceM, steps, movingMs, mode)

    suspend fun closeRoute(
        routeId: Long,
        endedAt: Long,
        distanceM: Double,
        steps: Int = 0,
        movingMs: Long = 0L,
        mode: String? = null,
        rawDetector: Int? = null,
        rawCounter: Int? = null,
        stepSource: String? = null
    ) = routeDao.close(routeId, endedAt, distanceM, steps, movingMs, mode, rawDetector, rawCounter, stepSource)
    suspend fun routeById(id: Long): RouteEntity? = routeDao.byId(id)
    suspend fun deleteRoute(id: Long) {
        routeDao.deleteById(id)
        // The thumbnail is removed after the row, using the same id.
        RouteThumbnailGenerator.delete(appContext, id)
    }

    suspend fun deleteRoute(r: RouteEntity) = deleteRoute(r.id)

    /** Puntos con su hora, que dan los tiempos de cada tramo de la ruta. */
    suspend fun segmentTimings(r: RouteEntity): List<RoutePointEntity> = pointsFor(r.id)

    suspend fun restoreRoute(route: RouteEntity, points: List<RoutePointEntity>) {
        // The route is copied with id 0, and each point is re-pointed at the id that insert
        // returns, so points follow the restored route instead of their old routeId.
        val newId = routeDao.insert(route.copy(id = 0))
        routePointDao.insertAll(points.map { it.copy(id = 0, routeId = newId) })
    }

    suspend fun deleteRoutesBefore(ms: Long) {
        // Matching routes are read before the delete because their ids cannot be looked up once
        // the rows are gone; the list holds whole entities, hence it.id below.
        val ids = routeDao.observeAll().first().filter { it.startMs < ms }
        routeDao.deleteBefore(ms)
        ids.forEach { RouteThumbnailGenerator.delete(appContext, it.id) }
    }

    suspend fun deleteAllRoutes() {
        // Ids are captured first for the same reason: the thumbnails are deleted only after the
        // rows.
        val ids = routeDao.observeAll().first().map { it.id }
        routeDao.deleteAll()
        ids.forEach { RouteThumbnailGenerator.delete(appContext, it) }
    }

    suspend fun pruneStaleRoutes() = routeDao.pruneStale()

    /**
     * Cierra rutas cuya sesión quedó abierta y que llevan al menos [silenceMs]
     * sin recibir puntos, y encola su subida. Las rutas con menos de 3 puntos
     * o menos de 30 m se borran en lugar de cerrarse.
     */
    suspend fun closeOrphanRoutes(silenceMs: Long = 10 * 60_000L) {
        val now = System.currentTimeMillis()
        for (route in routeDao.openRoutes()) {
            // A route with no points falls back to its start time. For example, an open route
            // started 15 minutes ago with no points passes the silence check and is then deleted,
            // because it has fewer than 3 points.
            val lastTs = routePointDao.lastTimestampFor(route.id) ?: route.startMs
            // With the default of 600000 ms, a route whose last point is 5 minutes old (300000 ms)
            // is skipped and left open.
            if (now - lastTs < silenceMs) continue

            val points = routePointDao.pointsFor(route.id)
            // Distance is recomputed from the stored points and replaces whatever distance the row
            // held; for example, 5 points adding up to 25 m are deleted because 25 is below 30.
            val meters = pathLengthMeters(points)
            if (points.size < 3 || meters < 30.0) {
                routeDao.deleteById(route.id)
            } else {
                // The end time is the last point's timestamp rather than now, so the silent period
                // is not counted in the route; steps, moving time and mode are carried over from
                // the row.
                routeDao.close(route.id, endMs = lastTs, distanceM = meters,
                    steps = route.steps, movingMs = route.movingMs, mode = route.mode)
                RouteShareSync.enqueueUpload(appContext, route.id)
            }
        }
    }

    /**
     * Sums great-circle distances between consecutive points, reusing one array that
     * Location.distanceBetween fills with meters at index 0. For example, gaps of 10 m and 15 m
     * give 25.0, and fewer than 2 points give 0.0.
     */
    private fun pathLengthMeters(points: List<RoutePointEntity>): Double {
        val result = FloatArray(1)
        var total = 0.0
        for (i in 1 until points.size) {
            Location.distanceBetween(
                points[i - 1].lat, points[i - 1].lng,
                points[i].lat, points[i].lng, result
            )
            total += result[0]
        }
        return total
    }

    suspend fun addRoutePoint(
        routeId: Long,
        lat: Double,
        lng: Double,
        ts: Long,
        speedMs: Float? = null,
        speedLimitKmh: Int? = null
    ): Long = routePointDao.insert(
        RoutePointEntity(
            routeId = routeId, lat = lat, lng = lng, timestamp = ts,
            speedMs = speedMs, speedLimitKmh = speedLimitKmh
        )
    )

    suspend fun addRoutePoints(points: List<RoutePointEntity>) {
        // An empty list returns before reaching the DAO.
        if (points.isEmpty()) return
        routePointDao.insertAll(points)
    }

    suspend fun pointsFor(routeId: Long): List<RoutePointEntity> = routePointDao.pointsFor(routeId)

    /**
     * An empty id list short-circuits to an empty result without a query.
     */
    suspend fun pointsForRoutes(routeIds: List<Long>): List<RoutePointEntity> =
        if (routeIds.isEmpty()) emptyList() else routePointDao.pointsForRoutes(routeIds)

    suspend fun countPoints(routeId: Long): Int = routePointDao.countFor(routeId)

    fun places(): Flow<List<PlaceEntity>> = placeDao.observeAll()
    suspend fun allPlaces(): List<PlaceEntity> = placeDao.all()
    suspend fun insertPlace(p: PlaceEntity): Long {
        val id = placeDao.insert(p)
        vaultChanged()
        return id
    }

    suspend fun updatePlace(p: PlaceEntity) {
        placeDao.update(p)
        vaultChanged()
    }

    suspend fun deletePlace(id: Long) {
        placeDao.deleteById(id)
        vaultChanged()
    }

    fun weeklyReports(): Flow<List<WeeklyReportEntity>> = reportDao.observeAll()
    suspend fun allWeeklyReports(): List<WeeklyReportEntity> = reportDao.all()
    suspend fun weeklyReportById(id: Long): WeeklyReportEntity? = reportDao.byId(id)
    suspend fun weeklyReportByWeekStart(weekStartMs: Long): WeeklyReportEntity? =
        reportDao.byWeekStart(weekStartMs)
    suspend fun saveWeeklyReport(r: WeeklyReportEntity): Long = reportDao.insert(r)
    suspend fun setWeeklyReportKept(id: Long, kept: Boolean) = reportDao.setKept(id, kept)
    suspend fun deleteWeeklyReport(id: Long) = reportDao.deleteById(id)
    suspend fun pruneOldNonKeptReports(beforeMs: Long) = reportDao.pruneNonKeptBefore(beforeMs)

    fun userProfileFlow(): Flow<UserProfileEntity?> = userProfileDao.observe()
    suspend fun getUserProfile(): UserProfileEntity? = userProfileDao.get()
    suspend fun saveUserProfile(p: UserProfileEntity) = userProfileDao.save(p)

    fun achievements(): Flow<List<AchievementEntity>> = achievementDao.observeAll()
    suspend fun allAchievements(): List<AchievementEntity> = achievementDao.all()
    suspend fun achievementByCode(code: String): AchievementEntity? = achievementDao.byCode(code)
    /**
     * Returns true only when no achievement with this code existed before the call; a code that is
     * already unlocked gives false, and nothing is written.
     */
    suspend fun unlockAchievement(entity: AchievementEntity): Boolean {
        val existing = achievementDao.byCode(entity.code)
        if (existing != null) return false
        achievementDao.insertIfMissing(entity)
        return true
    }

    suspend fun vehicleTripEnds(sinceMs: Long, minDistM: Double = 1000.0): List<TripEnds> =
        routeDao.vehicleTripEnds(sinceMs, minDistM)

    suspend fun closedRoutesInRange(startMs: Long, endMs: Long): List<RouteEntity> =
        routeDao.closedInRange(startMs, endMs)

    companion object {
        // @Volatile makes the assignment inside the lock visible to threads that read INSTANCE
        // without locking.
        @Volatile
        private var INSTANCE: ParkingRepository? = null

        // Double-checked locking: the fast path skips the lock once set, and the second check
        // inside synchronized stops two threads from each building an instance.
        fun get(context: Context): ParkingRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: ParkingRepository(context.applicationContext).also { INSTANCE = it }
        }
    }

    /**
     * Called after parking and place mutations so the vault picks up the change; route, report,
     * profile and achievement writes do not call it.
     */
    private fun vaultChanged() = VaultSync.requestSync(appContext)
}
