package com.pelrolin.cerca.assistant

import android.content.Context
import com.pelrolin.cerca.family.VaultSync
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cartera de coches guardada por círculo en SharedPreferences. Se identifican por
 * **nick (alias)**, por id o por **número en la cartera** (`1`, `2`, …).
 */
object CocheStore {

    /**
     * Each circle's list is stored as one JSON array string under the circleId key. Vehicles,
     * services and refuels live in three separate preference files.
     */
    private const val PREFS = "cerca_coche"

    // histórico de repostajes
    private const val PREFS_REFUELS = "cerca_coche_repostajes"

    // tipo de combustible por coche (Gasolina / Diésel / Híbrido / EV / GLP / Bifuel)
    enum class FuelType {
        GASOLINA, DIESEL, HIBRIDO, ELECTRICO, GLP, BIFUEL_GAS_GLP, UNKNOWN;
        companion object {
            /**
             * Input is trimmed and lowercased first. Anything not listed becomes UNKNOWN, and
             * "gas" maps to GASOLINA, not GLP.
             */
            fun fromLabel(s: String): FuelType = when (s.trim().lowercase()) {
                "gasolina", "petrol", "gas" -> GASOLINA
                "diesel", "diésel", "gasoil", "gasóleo" -> DIESEL
                "hybrid", "hev", "phev", "híbrido", "hibrido" -> HIBRIDO
                "electrico", "ev", "eléctrico" -> ELECTRICO
                "glp", "lpg", "autogas" -> GLP
                "bifuel", "gasolina/glp", "bi-fuel", "gasolina + glp", "bifuel gas glp" -> BIFUEL_GAS_GLP
                else -> UNKNOWN
            }
            /**
             * Every label here maps back to the same value through fromLabel. "?" reaches UNKNOWN
             * through the else branch.
             */
            fun label(f: FuelType): String = when (f) {
                GASOLINA -> "Gasolina"; DIESEL -> "Diésel"; HIBRIDO -> "Híbrido"
                ELECTRICO -> "Eléctrico"; GLP -> "GLP"; BIFUEL_GAS_GLP -> "Gasolina + GLP"
                UNKNOWN -> "?"
            }
        }
    }

    // tipo de carrocería del coche (coche por defecto).
    enum class Body(val label: String) {
        CAR("Coche"), VAN("Furgoneta"), MOTO("Moto"), TRUCK("Camión"), CAMPER("Autocaravana");
        companion object {
            /**
             * A null or unrecognised key gives CAR. Matching ignores case, which is what lets
             * save() store the lowercase name.
             */
            fun fromKey(k: String?): Body = entries.find { it.name.equals(k, ignoreCase = true) } ?: CAR
            fun fromLabel(s: String): Body = entries.find { it.label.equals(s.trim(), ignoreCase = true) } ?: CAR
        }
    }

    // color de la carrocería con su hex (azul por defecto).
    enum class Paint(val label: String, val hex: String) {
        WHITE("Blanco", "#F5F5F5"), BLACK("Negro", "#212121"),
        GREY("Gris", "#757575"), SILVER("Plata", "#BDBDBD"),
        RED("Rojo", "#D32F2F"), BLUE("Azul", "#1E63C8"),
        GREEN("Verde", "#2E7D32"), YELLOW("Amarillo", "#FBC02D"),
        ORANGE("Naranja", "#EF6C00"), BEIGE("Beige", "#C8B08A");
        companion object {
            /**
             * A null or unrecognised key gives BLUE. Case is ignored, as with Body.
             */
            fun fromKey(k: String?): Paint = entries.find { it.name.equals(k, ignoreCase = true) } ?: BLUE
            fun fromLabel(s: String): Paint = entries.find { it.label.equals(s.trim(), ignoreCase = true) } ?: BLUE
        }
    }

    /**
     * Immutable. Every store operation builds a changed copy and rewrites the whole list.
     */
    data class Vehicle(
        val id: String,            // UUID
        val nick: String,          // alias
        val make: String,
        val year: Int,
        val km: Int,
        val kmUpdatedMs: Long,
        val createdAtMs: Long,
        val fuelType: FuelType = FuelType.UNKNOWN,
        val nextItvDate: String? = null,             // ISO YYYY-MM-DD, null = sin agendar todavía
        val isActive: Boolean = false,               // uno solo por cartera identifica el coche actual del usuario
        val pendingKm: Int = 0,                      // km pendientes de confirmar
        val insuranceJson: String? = null,           // JSON del seguro; "expires": "YYYY-MM-DD"
        val plansJson: String? = null,               // { tipo: "YYYY-MM-DD", ... }
        val body: Body = Body.CAR,                   // tipo de carrocería
        val paint: Paint = Paint.BLUE,              // color de carrocería
        val fleetId: String? = null,                // id de flota
        val intervalsJson: String? = null,          // intervalos propios del coche { typeId:{km,months,off} }
        val planSource: String? = null,             // fuente del plan
    ) {
        /** Fecha de caducidad del seguro, o null si no hay o no se puede leer. */
        val insuranceExpires: LocalDate? get() {
            val raw = insuranceJson ?: return null
            val exp = runCatching { JSONObject(raw).optString("expires") }.getOrNull()
            // optString yields an empty string for a missing key, so a missing or blank "expires"
            // ends as null, as does an unparseable date.
            if (exp.isNullOrBlank()) return null
            return runCatching { LocalDate.parse(exp) }.getOrNull()
        }

        fun insuranceField(key: String): String? {
            val raw = insuranceJson ?: return null
            val v = runCatching { JSONObject(raw).optString(key) }.getOrNull()
            // A blank value is reported as null, the same as a missing key or unreadable JSON.
            return v?.takeIf { it.isNotBlank() }
        }

        /** Planes parseados como Map<tipo, LocalDate>; las fechas ilegibles se omiten. */
        val plans: Map<String, LocalDate> get() {
            val raw = plansJson ?: return emptyMap()
            return runCatching {
                val obj = JSONObject(raw)
                // Each key is parsed on its own, so one bad date drops only that plan. JSON that
                // isn't an object gives an empty map.
                obj.keys().asSequence().mapNotNull { k ->
                    runCatching { k to LocalDate.parse(obj.getString(k)) }.getOrNull()
                }.toMap()
            }.getOrDefault(emptyMap())
        }

        /**
         * Intervalos PROPIOS de este coche para un tipo. Devuelve
         * Triple(km, months, off) donde km/months son null si ese eje no está
         * fijado, y `off` si el coche NO lleva esa operación. Devuelve
         * null si el coche no tiene valor propio para ese tipo.
         */
        fun ownInterval(typeId: String): Triple<Int?, Int?, Boolean>? {
            val raw = intervalsJson ?: return null
            return runCatching {
                // A typeId absent from the object, or intervalsJson that isn't a JSON object,
                // gives null rather than a Triple.
                val e = JSONObject(raw).optJSONObject(typeId) ?: return@runCatching null
                // Zero or negative values count as not set: {"km":0,"months":12} gives
                // Triple(null, 12, false).
                Triple(
                    e.optInt("km", 0).takeIf { it > 0 },
                    e.optInt("months", 0).takeIf { it > 0 },
                    e.optBoolean("off", false),
                )
            }.getOrNull()
        }
    }

    fun load(context: Context, circleId: String): List<Vehicle> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(circleId, null)
            ?: return emptyList()
        // Any failing row makes the whole cartera load as empty, not just that row. This covers a
        // missing nick, a fuel name valueOf doesn't know, or a non-object entry.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A row without an id gets a fresh random id on every load, so it can't be found
                // by id until it has been saved once.
                Vehicle(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    nick = o.getString("nick"),
                    make = o.optString("make", ""),
                    year = o.optInt("year", 0),
                    km = o.optInt("km", 0),
                    kmUpdatedMs = o.optLong("km_updated_ms", 0),
                    createdAtMs = o.optLong("created_at", 0),
                    fuelType = FuelType.valueOf(o.optString("fuel", "UNKNOWN")),
                    nextItvDate = o.optString("next_itv").takeIf { it.isNotBlank() },
                    isActive = o.optBoolean("active", false),
                    pendingKm = o.optInt("pending_km", 0),
                    insuranceJson = o.optJSONObject("insurance")?.toString(),
                    plansJson = o.optJSONObject("plans")?.toString(),
                    // carrocería (coche por defecto)
                    body = Body.fromKey(o.optString("body").takeIf { it.isNotBlank() }),
                    // color de carrocería (azul por defecto)
                    paint = Paint.fromKey(o.optString("color").takeIf { it.isNotBlank() }),
                    fleetId = o.optString("fleet_id").takeIf { it.isNotBlank() },
                    intervalsJson = o.optJSONObject("intervals")?.toString(),
                    planSource = o.optString("plan_source").takeIf { it.isNotBlank() },
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Rewrites the circle's whole list in the given order. That order is the 1-based numbering
     * findByMatcher uses.
     */
    fun save(context: Context, circleId: String, items: List<Vehicle>) {
        val arr = JSONArray()
        for (v in items) {
            // fuel is stored as the enum name because load reads it back with the case-sensitive
            // valueOf. body and color below are stored lowercase, which fromKey accepts since it
            // ignores case.
            val o = JSONObject()
                .put("id", v.id)
                .put("nick", v.nick)
                .put("make", v.make)
                .put("year", v.year)
                .put("km", v.km)
                .put("km_updated_ms", v.kmUpdatedMs)
                .put("created_at", v.createdAtMs)
                .put("fuel", v.fuelType.name)
            // Optional fields are written only when set. Load's defaults (no date, inactive, 0
            // pending) restore the omitted ones.
            if (v.nextItvDate != null) o.put("next_itv", v.nextItvDate)
            if (v.isActive) o.put("active", true)
            if (v.pendingKm > 0) o.put("pending_km", v.pendingKm)
            // seguro y planes
            if (v.insuranceJson != null) runCatching { o.put("insurance", JSONObject(v.insuranceJson)) }
            // A plansJson that isn't a valid JSON object is dropped without error and the vehicle
            // is still saved. The same goes for insurance above and intervals below.
            if (v.plansJson != null) runCatching { o.put("plans", JSONObject(v.plansJson)) }
            // carrocería
            o.put("body", v.body.name.lowercase())
            // color de carrocería
            o.put("color", v.paint.name.lowercase())
            if (v.fleetId != null) o.put("fleet_id", v.fleetId)
            // intervalos propios por coche
            if (v.intervalsJson != null) runCatching { o.put("intervals", JSONObject(v.intervalsJson)) }
            // fuente del plan
            if (v.planSource != null) o.put("plan_source", v.planSource)
            arr.put(o)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after already sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(circleId, arr.toString()).apply()
        // Every save asks VaultSync for a sync, whatever changed.
        VaultSync.requestSync(context)
    }

    /**
     * Appends without checking for a repeated id or nick. The new vehicle takes the next number in
     * the cartera.
     */
    fun add(context: Context, circleId: String, v: Vehicle) {
        val cur = load(context, circleId) + v
        save(context, circleId, cur)
    }

    /**
     * Replaces km but leaves pendingKm as it is, unlike calibrateKm.
     */
    fun updateKm(context: Context, circleId: String, id: String, newKm: Int): Vehicle? {
        val cur = load(context, circleId).toMutableList()
        val idx = cur.indexOfFirst { it.id == id }
        // An unknown id returns null and writes nothing; the same holds in the other id lookups
        // below.
        if (idx < 0) return null
        val updated = cur[idx].copy(km = newKm, kmUpdatedMs = System.currentTimeMillis())
        cur[idx] = updated
        save(context, circleId, cur)
        return updated
    }

    /**
     * CALIBRAR km del tablero: SOBREESCRIBE el valor con el cuentakilómetros
     * real que el usuario lee y limpia la cola de `pendingKm`.
     */
    fun calibrateKm(context: Context, circleId: String, id: String, odometerKm: Int): Vehicle? {
        val cur = load(context, circleId).toMutableList()
        val idx = cur.indexOfFirst { it.id == id }
        if (idx < 0) return null
        // Replaces km rather than adding to it. With km 12000, 350 pending and an odometer reading
        // of 12500, the result is km 12500, pending 0.
        val updated = cur[idx].copy(
            km = odometerKm,
            kmUpdatedMs = System.currentTimeMillis(),
            pendingKm = 0,
        )
        cur[idx] = updated
        save(context, circleId, cur)
        return updated
    }

    fun delete(context: Context, circleId: String, id: String): Vehicle? {
        val cur = load(context, circleId).toMutableList()
        val idx = cur.indexOfFirst { it.id == id }
        if (idx < 0) return null
        val removed = cur.removeAt(idx)
        save(context, circleId, cur)
        return removed
    }

    // ─── operaciones de marcado/km pendientes ───────────────────────

    /** Sobrescribe el row entero manteniendo el id. Devuelve false si el id no existe. */
    fun updateVehicle(context: Context, circleId: String, updated: Vehicle): Boolean {
        val cur = load(context, circleId).toMutableList()
        val idx = cur.indexOfFirst { it.id == updated.id }
        if (idx < 0) return false
        cur[idx] = updated
        save(context, circleId, cur)
        return true
    }

    /** Marca un coche como activo (limpia el flag en los demás). Devuelve false
     *  si el id no existe. */
    fun markActive(context: Context, circleId: String, vehicleId: String): Boolean {
        val cur = load(context, circleId)
        // Every other vehicle gets isActive = false, so at most one stays active.
        val updated = cur.map { it.copy(isActive = it.id == vehicleId) }
        // Checked after mapping but before saving, so an unknown id leaves the stored flags
        // untouched.
        if (updated.none { it.id == vehicleId }) return false
        save(context, circleId, updated)
        return true
    }

    /** Suma [kmDelta] a la cola pendiente del COCHE ACTIVO. Si no hay coche
     *  activo no hace nada (porque no sabemos a cuál adjudicar el km). */
    fun addPendingKm(context: Context, circleId: String, kmDelta: Int) {
        // Zero or negative deltas are ignored, so the queue never shrinks here.
        if (kmDelta <= 0) return
        val cur = load(context, circleId).toMutableList()
        // Only the first active vehicle gets the km. With none active the delta is not stored
        // anywhere.
        val actIdx = cur.indexOfFirst { it.isActive }
        if (actIdx < 0) return
        val v = cur[actIdx]
        cur[actIdx] = v.copy(pendingKm = v.pendingKm + kmDelta)
        save(context, circleId, cur)
    }

    /** Acepta el km pendiente: lo mueve a `km` real y limpia la cola.
     *  Devuelve el coche actualizado, o null si no existe. */
    fun confirmPendingKm(context: Context, circleId: String, vehicleId: String): Vehicle? {
        val cur = load(context, circleId).toMutableList()
        val idx = cur.indexOfFirst { it.id == vehicleId }
        if (idx < 0) return null
        val v = cur[idx]
        // With nothing pending, the vehicle is returned as stored, without saving or touching
        // kmUpdatedMs.
        if (v.pendingKm <= 0) return v
        // Example: km 12000 with 350 pending becomes 12000 + 350 = 12350, with pending back to 0.
        val updated = v.copy(
            km = v.km + v.pendingKm,
            kmUpdatedMs = System.currentTimeMillis(),
            pendingKm = 0,
        )
        cur[idx] = updated
        save(context, circleId, cur)
        return updated
    }

    /** Descarta el km pendiente sin aplicarlo. */
    fun discardPendingKm(context: Context, circleId: String, vehicleId: String): Vehicle? {
        val cur = load(context, circleId).toMutableList()
        val idx = cur.indexOfFirst { it.id == vehicleId }
        if (idx < 0) return null
        // km and kmUpdatedMs stay as they were.
        val updated = cur[idx].copy(pendingKm = 0)
        cur[idx] = updated
        save(context, circleId, cur)
        return updated
    }

    // ── Servicios de mantenimiento ────────────────────────────────

    private const val PREFS_SERVICES = "cerca_coche_servicios"

    // Una revisión puede cubrir varios tipos de mantenimiento con un solo registro:
    // [typeId] es el tipo PRIMARIO y [extraTypes] el resto de operaciones.
    data class Service(
        val id: String,
        val vehicleId: String,
        val typeId: String,
        val date: String,          // ISO YYYY-MM-DD
        val km: Int,
        val cost: Double?,
        val notes: String?,
        val createdAtMs: Long,
        val invoicesJson: String? = null, // array JSON con las fotos del recibo
        val remindMonths: Int? = null,  // "avísame en N meses"
        val remindKm: Int? = null,      // "o al llegar a N km"
        val remindOff: Boolean = false, // "no me avises de esta operación"
        /** El resto de operaciones de la MISMA revisión.
         *  Vacío = servicio de un solo tipo. */
        val extraTypes: List<String> = emptyList(),
        /** Tipo de aceite; null si la revisión no lo indica. */
        val oilType: String? = null,
        val oilLiters: Double? = null,   // litros de aceite
    ) {
        /** Toda operación de la revisión, primaria primero. */
        val allTypes: List<String> get() = listOf(typeId) + extraTypes
        /** Etiqueta para listados: el tipo si fue uno solo, o "Revisión: a, b, c" si no. */
        val label: String get() {
            // Size is 1 only when extraTypes is empty. A typeId unknown to MaintenancePlan.byId
            // shows its raw id, with the 🔧 icon when it is the only one.
            val ts = allTypes.map { MaintenancePlan.byId(it) }
            return if (ts.size == 1) "${ts[0]?.icon ?: "🔧"} ${ts[0]?.label ?: typeId}"
                   else "🧰 Revisión: " + ts.mapIndexed { i, t -> t?.label ?: allTypes[i] }.joinToString(", ")
        }
        /** ¿Alguna operación de la revisión es de aceite (`oil_…`)? */
        val hasOil: Boolean get() = allTypes.any { it.startsWith("oil_") }
    }

    // uno por cada repostaje.
    data class Refuel(
        val id: String,
        val vehicleId: String,
        val date: String,        // ISO YYYY-MM-DD
        val km: Int,             // lectura del cuentakilómetros al repostar
        val liters: Double,      // litros metidos
        val euros: Double,       // importe pagado
        val fuelType: FuelType,
        val notes: String?,
        val createdAtMs: Long,
    )

    /**
     * Same whole-list rule as load: one failing row empties the list. The has/isNull checks keep a
     * stored 0 as 0, so only a missing or null key becomes null.
     */
    fun loadServices(context: Context, circleId: String): List<Service> {
        val raw = context.getSharedPreferences(PREFS_SERVICES, Context.MODE_PRIVATE)
            .getString(circleId, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // The stored "types" array holds every operation including the primary, which is
                // filtered out here. types ["a","b"] with type_id "a" gives extraTypes ["b"].
                Service(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    vehicleId = o.getString("vehicle_id"),
                    typeId = o.getString("type_id"),
                    date = o.getString("date"),
                    km = o.optInt("km", 0),
                    cost = if (o.has("cost") && !o.isNull("cost")) o.getDouble("cost") else null,
                    notes = o.optString("notes").takeIf { it.isNotBlank() },
                    createdAtMs = o.optLong("created_at", 0),
                    invoicesJson = o.optJSONArray("invoices")?.toString(),
                    remindMonths = if (o.has("remind_months") && !o.isNull("remind_months")) o.getInt("remind_months") else null,
                    remindKm = if (o.has("remind_km") && !o.isNull("remind_km")) o.getInt("remind_km") else null,
                    remindOff = o.optBoolean("remind_off", false),
                    extraTypes = o.optJSONArray("types")?.let { arr ->
                        (0 until arr.length()).map { arr.getString(it) }.filter { it != o.getString("type_id") }
                    } ?: emptyList(),
                    oilType = o.optString("oil_type").takeIf { it.isNotBlank() },
                    oilLiters = if (o.has("oil_liters") && !o.isNull("oil_liters")) o.getDouble("oil_liters") else null,
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    fun saveServices(context: Context, circleId: String, list: List<Service>) {
        val arr = JSONArray()
        for (s in list) {
            val o = JSONObject()
                .put("id", s.id)
                .put("vehicle_id", s.vehicleId)
                .put("type_id", s.typeId)
                .put("date", s.date)
                .put("km", s.km)
                .put("created_at", s.createdAtMs)
            // Null fields are omitted and read back as null.
            if (s.cost != null) o.put("cost", s.cost)
            if (s.notes != null) o.put("notes", s.notes)
            if (s.invoicesJson != null) runCatching { o.put("invoices", JSONArray(s.invoicesJson)) }
            if (s.remindMonths != null) o.put("remind_months", s.remindMonths)
            if (s.remindKm != null) o.put("remind_km", s.remindKm)
            if (s.remindOff) o.put("remind_off", true)
            // "types" is written only for multi-type services, primary first, matching the filter
            // in loadServices.
            if (s.extraTypes.isNotEmpty()) o.put("types", JSONArray(s.allTypes))
            if (s.oilType != null) o.put("oil_type", s.oilType)
            if (s.oilLiters != null) o.put("oil_liters", s.oilLiters)
            arr.put(o)
        }
        context.getSharedPreferences(PREFS_SERVICES, Context.MODE_PRIVATE)
            .edit().putString(circleId, arr.toString()).apply()
        VaultSync.requestSync(context)
    }

    fun addService(context: Context, circleId: String, s: Service) {
        val cur = loadServices(context, circleId) + s
        saveServices(context, circleId, cur)
    }

    fun updateService(context: Context, circleId: String, s: Service) {
        // An unknown id leaves the list unchanged, but it is still saved and a sync is still
        // requested.
        val cur = loadServices(context, circleId).map { if (it.id == s.id) s else it }
        saveServices(context, circleId, cur)
    }

    /**
     * An unknown id leaves the list unchanged, but it is still saved and synced.
     */
    fun updateRefuel(context: Context, circleId: String, r: Refuel) {
        val cur = loadRefuels(context, circleId).map { if (it.id == r.id) r else it }
        saveRefuels(context, circleId, cur)
    }

    fun deleteService(context: Context, circleId: String, serviceId: String) {
        // An unknown id rewrites the list unchanged.
        val cur = loadServices(context, circleId).filter { it.id != serviceId }
        saveServices(context, circleId, cur)
    }

    /**
     * Dates are ISO YYYY-MM-DD strings, so string order is date order; newest comes first here.
     */
    fun servicesFor(context: Context, circleId: String, vehicleId: String): List<Service> =
        loadServices(context, circleId).filter { it.vehicleId == vehicleId }.sortedByDescending { it.date }

    // ── Repostajes ──

    fun loadRefuels(context: Context, circleId: String): List<Refuel> {
        val raw = context.getSharedPreferences(PREFS_REFUELS, Context.MODE_PRIVATE)
            .getString(circleId, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing liters or euros reads as 0.0. The fuel name follows the same valueOf
                // rule as vehicles.
                Refuel(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    vehicleId = o.getString("vehicle_id"),
                    date = o.getString("date"),
                    km = o.optInt("km", 0),
                    liters = o.optDouble("liters", 0.0),
                    euros = o.optDouble("euros", 0.0),
                    fuelType = FuelType.valueOf(o.optString("fuel", "UNKNOWN")),
                    notes = o.optString("notes").takeIf { it.isNotBlank() },
                    createdAtMs = o.optLong("created_at", 0),
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    fun saveRefuels(context: Context, circleId: String, list: List<Refuel>) {
        val arr = JSONArray()
        for (r in list) {
            val o = JSONObject()
                .put("id", r.id)
                .put("vehicle_id", r.vehicleId)
                .put("date", r.date)
                .put("km", r.km)
                .put("liters", r.liters)
                .put("euros", r.euros)
                .put("fuel", r.fuelType.name)
                .put("created_at", r.createdAtMs)
            if (r.notes != null) o.put("notes", r.notes)
            arr.put(o)
        }
        context.getSharedPreferences(PREFS_REFUELS, Context.MODE_PRIVATE)
            .edit().putString(circleId, arr.toString()).apply()
        VaultSync.requestSync(context)
    }

    fun addRefuel(context: Context, circleId: String, r: Refuel) {
        val cur = loadRefuels(context, circleId) + r
        saveRefuels(context, circleId, cur)
    }

    fun deleteRefuel(context: Context, circleId: String, refuelId: String) {
        val cur = loadRefuels(context, circleId).filter { it.id != refuelId }
        saveRefuels(context, circleId, cur)
    }

    /**
     * Oldest first, by ISO date string.
     */
    fun refuelsFor(context: Context, circleId: String, vehicleId: String): List<Refuel> =
        loadRefuels(context, circleId).filter { it.vehicleId == vehicleId }.sortedBy { it.date }

    /**
     * Resuelve un coche por matcher libre. Soporta:
     *  - número de cartera en base 1 (`1`, `2`)
     *  - id exacto
     *  - nick exacto case-insensitive
     *  - nick parcial case-insensitive (prefijo o substring)
     * Null si no hay match.
     */
    fun findByMatcher(context: Context, circleId: String, matcher: String): Vehicle? {
        // The order of checks decides which vehicle wins when several could match.
        val list = load(context, circleId)
        val m = matcher.trim()
        // A number is taken as a position first. With two or more cars, "2" returns the second car
        // even if another's nick is "2". Out-of-range numbers fall through to id and nick
        // matching.
        m.toIntOrNull()?.let { n ->
            if (n in 1..list.size) return list[n - 1]
        }
        list.firstOrNull { it.id == m }?.let { return it }
        list.firstOrNull { it.nick.lowercase() == m.lowercase() }?.let { return it }
        // Prefix beats substring: "ve" with nicks "Ovejo" then "Verde" gives "Verde". An empty or
        // blank matcher returns the first car here, since every nick starts with "".
        list.firstOrNull { it.nick.lowercase().startsWith(m.lowercase()) }?.let { return it }
        list.firstOrNull { it.nick.lowercase().contains(m.lowercase()) }?.let { return it }
        return null
    }
}
