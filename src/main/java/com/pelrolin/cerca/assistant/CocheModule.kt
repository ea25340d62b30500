/*
 * Implements the /coche slash command for a circle's cars. run() trims the argument, turns a
 * tapped menu label into a short verb, splits off that verb and dispatches to a form builder or an
 * action handler. For many verbs the handler is chosen by whether the rest already holds
 * SEP-joined values. Forms return a CommandResult.Form whose submitCommand calls /coche again with
 * placeholders, so most actions take two round trips: the form first, then the filled command.
 * Handlers read and write vehicles, services and refuels through CocheStore. ItvCalculator,
 * MaintenanceCalculator and ConsumoCalculator supply dates, statuses and consumption summaries.
 * Every run first rebuilds the bell notices through refreshItvAvisos, which other code can also
 * reach through refreshAvisos; buildExportText is the other public entry.
 */
package com.pelrolin.cerca.assistant

import android.content.Context
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * `/coche` — coches del círculo. Cada vehículo guarda apodo,
 * marca/modelo, año, km actuales y la fecha de la próxima ITV
 * (introducida a mano o estimada con [ItvCalculator]). Además lleva
 * mantenimientos, repostajes, consumo y coste anual, con avisos en la
 * campana de notificaciones.
 */
object CocheModule : SlashCommandModule {
    /**
     * Separator between fields in command arguments. Forms join their placeholders with it,
     * handlers split on it, and run() treats its presence as the sign of a filled form rather than
     * a bare verb. For example, "Corsa||Opel Corsa||2019||45000" splits into the four parts
     * addVehicle needs.
     */
    private const val SEP = "||"
    /**
     * Shared Spanish pattern of day, short month and year for LocalDate values in ITV, maintenance
     * and notification texts. renderList formats epoch milliseconds with a separate
     * SimpleDateFormat of the same pattern.
     */
    private val DATE_FMT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale("es"))

    /**
     * Command word without the slash, matching the "/coche ..." strings that the submitCommand
     * values below send back.
     */
    override val trigger = "coche"
    override val icon    = "🚗"
    override val summary = "Coches del círculo: km, ITV, avisos"
    override val usage   = "/coche"

    /**
     * Entry point for each /coche invocation. The verb picks the handler, and for many verbs an
     * empty or SEP-free rest opens a form while a rest containing SEP runs the action. So a form
     * whose submitCommand joins fields with SEP lands on the action branch when submitted.
     */
    override suspend fun run(
        context: Context,
        circleId: String,
        args: String,
    ): CommandResult {
        // Refresca los avisos de los coches del círculo en la campana de
        // notificaciones cada vez que se ejecuta el comando.
        refreshItvAvisos(context, circleId)
        // Trimming first lets normalizeLabel match whole menu labels exactly, so a tapped "Añadir
        // coche" with stray spaces still maps to add.
        val labelRaw = args.trim()
        val label = normalizeLabel(labelRaw)
        // An empty argument shows the menu, the same as the help verbs below.
        if (label.isEmpty()) return mainMenu(context, circleId)
        // Only the verb is lowercased. rest keeps its case because it carries nicknames, ids and
        // labels that are passed on as typed.
        val (verb, rest) = splitVerb(label)
        // Trace: "/coche km" gives verb km with an empty rest and opens kmForm. Submitting its
        // multi-car form sends "km Corsa  ·  45000 km||45320", whose rest contains SEP and goes to
        // updateKm. Unknown verbs end in an Error that echoes the lowercased verb.
        return when (verb) {
            "?", "help", "ayuda", "menu" -> mainMenu(context, circleId)
            "add", "añadir",            "alta" ->
                if (rest.contains(SEP)) addVehicle(context, circleId, rest) else addForm()
            "ver", "lista", "list" -> renderList(context, circleId)
            "itv", "revisiones" ->
                renderItv(context, circleId)
            "km", "actualizar" ->
                if (rest.contains(SEP)) updateKm(context, circleId, rest)
                else kmForm(context, circleId, rest.takeIf { it.isNotBlank() })
            "borrar", "del", "quitar" ->
                if (rest.isBlank()) deleteForm(context, circleId)
                else deleteVehicle(context, circleId, rest)
            "principal", "activo" ->
                if (rest.isBlank()) CommandResult.Error("Falta el id del coche.")
                else setActive(context, circleId, rest)
            "confirmarkm" ->
                confirmKm(context, circleId, rest)
            "descartarkm" ->
                discardKm(context, circleId, rest)
            "mant", "mantenimientos" ->
                renderMaintenance(context, circleId)
            "servicio", "hecho", "registrar", "registrar-servicio" ->
                if (rest.contains(SEP)) recordService(context, circleId, rest)
                else serviceForm(context, circleId, rest.takeIf { it.isNotBlank() })
            "historial", "history" ->
                renderHistory(context, circleId)
            "fuel", "combustible" ->
                if (rest.isBlank()) fuelForm(context, circleId)
                else updateFuel(context, circleId, rest)
            "repostaje", "refuel" ->
                if (rest.contains(SEP)) recordRefuel(context, circleId, rest)
                else refuelForm(context, circleId, rest.takeIf { it.isNotBlank() })
            "consumo", "l100" ->
                renderConsumo(context, circleId)
            "coste", "costeanual" ->
                renderCosteAnual(context, circleId)
            "editar", "edit" ->
                if (rest.contains(SEP)) applyEdit(context, circleId, rest)
                else editForm(context, circleId, rest.takeIf { it.isNotBlank() })
            "itvup", "actualizar-itv" ->
                if (rest.contains(SEP)) updateItvDate(context, circleId, rest)
                else itvUpdateForm(context, circleId, rest.takeIf { it.isNotBlank() })
            else -> CommandResult.Error("Opción desconocida: \"$verb\".")
        }
    }

    // ─── Forms ──────────────────────────────────────────────────────
    private fun mainMenu(context: Context, circleId: String): CommandResult {
        // Vehicles are loaded only to size the menu. With none, the sole option is Añadir coche,
        // which is also the default.
        val vs = CocheStore.load(context, circleId)
        val hasVs = vs.isNotEmpty()
        // Every label added here needs a matching key in normalizeLabel. The selection comes back
        // as "/coche <label>" and is translated into its verb there.
        val options = buildList {
            add("Añadir coche")
            if (hasVs) add("Ver mis coches")
            if (hasVs) add("Actualizar km")
            if (hasVs) add("Mantenimientos")
            if (hasVs) add("Registrar servicio")
            if (hasVs) add("Registrar repostaje")
            if (hasVs) add("Ver consumo")
            if (hasVs) add("Coste anual")
            if (hasVs) add("Ver historial")
            if (hasVs) add("Próximas ITVs")
            if (hasVs) add("Actualizar ITV")
            if (hasVs) add("Editar coche")
            if (hasVs) add("Borrar coche")
        }
        // The label is plural unless there is exactly one car, e.g. "2 coches · qué hago". The
        // escaped \${accion} stays a literal placeholder named after the field id instead of
        // becoming a Kotlin template.
        return CommandResult.Form(
            title = "🚗 Mis coches",
            fields = listOf(FormField(
                id = "accion",
                label = if (hasVs) "${vs.size} coche${if (vs.size == 1) "" else "s"} · qué hago"
                        else "Aún no tienes coches · qué hago",
                kind = FormField.Kind.SELECT,
                default = if (hasVs) "Mantenimientos" else "Añadir coche",
                options = options,
            )),
            submitCommand = "/coche \${accion}",
            submitLabel = "Aceptar",
        )
    }

    /**
     * Always submits six SEP-joined values in the order addVehicle reads them: nick, make, year,
     * km, fuel label, ITV date. The fuel choice travels as text and becomes a FuelType through
     * CocheStore.FuelType.fromLabel.
     */
    private fun addForm(): CommandResult = CommandResult.Form(
        title = "🚗 Añadir coche",
        fields = listOf(
            FormField("nick",  "Apodo",            hint = "El Corsa de Papá"),
            FormField("marca", "Marca y modelo",   hint = "Opel Corsa"),
            FormField("year",  "Año matriculación",hint = "2019", kind = FormField.Kind.NUMBER),
            FormField("km",    "Km actuales",      hint = "45000", default = "0", kind = FormField.Kind.NUMBER),
            FormField(
                id = "fuel",
                label = "Combustible",
                kind = FormField.Kind.SELECT,
                default = "Gasolina",
                options = listOf("Gasolina", "Diésel", "Híbrido", "Eléctrico", "GLP", "Gasolina + GLP"),
            ),
            FormField("itv",   "Próxima ITV (opcional)", hint = "YYYY-MM-DD"),
        ),
        submitCommand = "/coche add \${nick}${SEP}\${marca}${SEP}\${year}${SEP}\${km}${SEP}\${fuel}${SEP}\${itv}",
        submitLabel = "Añadir",
    )

    /**
     * Can also receive a vehicle id as prefill, which narrows the list to that one car. An id that
     * matches nothing gives the no-cars text rather than an error.
     */
    private fun kmForm(context: Context, circleId: String, prefillVehicleId: String? = null): CommandResult {
        val allVs = CocheStore.load(context, circleId)
        val vs = if (prefillVehicleId != null) allVs.filter { it.id == prefillVehicleId } else allVs
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches. /coche → Añadir coche.")
        if (vs.size == 1) {
            // Un solo coche: sin selector, solo el campo de km.
            val v = vs.first()
            // With one car its id is embedded directly, so updateKm receives "<id>||<km>" and the
            // selector is the id rather than a nickname label.
            return CommandResult.Form(
                title = "🚗 Actualizar km",
                fields = listOf(FormField(
                    id = "km",
                    label = "Km actuales de ${v.nick} (ahora ${v.km})",
                    default = v.km.toString(),
                    kind = FormField.Kind.NUMBER,
                )),
                submitCommand = "/coche km ${v.id}$SEP\${km}",
                submitLabel = "Guardar",
            )
        }
        // Select options carry nick and km separated by two spaces, a middle dot and two spaces.
        // The handlers cut at "  ·" to recover the nickname, so this spacing has to stay in step
        // with them.
        val defaultLabel = "${vs.first().nick}  ·  ${vs.first().km} km"
        return CommandResult.Form(
            title = "🚗 Actualizar km",
            fields = listOf(
                FormField(
                    id = "coche",
                    label = "Qué coche",
                    kind = FormField.Kind.SELECT,
                    default = defaultLabel,
                    options = vs.map { "${it.nick}  ·  ${it.km} km" },
                ),
                FormField("km", "Km actuales", kind = FormField.Kind.NUMBER),
            ),
            submitCommand = "/coche km \${coche}$SEP\${km}",
            submitLabel = "Guardar",
        )
    }

    /**
     * Options show nick and make. The chosen label reaches deleteVehicle, which keeps only the
     * part before "  ·".
     */
    private fun deleteForm(context: Context, circleId: String): CommandResult {
        val vs = CocheStore.load(context, circleId)
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        val defaultLabel = "${vs.first().nick}  ·  ${vs.first().make}"
        return CommandResult.Form(
            title = "🚗 Borrar coche",
            fields = listOf(FormField(
                id = "coche",
                label = "Qué coche borrar",
                kind = FormField.Kind.SELECT,
                default = defaultLabel,
                options = vs.map { "${it.nick}  ·  ${it.make}" },
            )),
            submitCommand = "/coche borrar \${coche}",
            submitLabel = "Borrar",
        )
    }

    // ─── Renderers ──────────────────────────────────────────────────
    private fun renderList(context: Context, circleId: String): CommandResult {
        val vs = CocheStore.load(context, circleId)
        if (vs.isEmpty()) {
            return CommandResult.Text("🚗 Aún no tienes coches. /coche → Añadir coche.")
        }
        // Builds one numbered block per vehicle. Make and year share a line, so a car with neither
        // still gets a line holding only its newline.
        val sb = StringBuilder("🚗 Mis coches:\n\n")
        val today = LocalDate.now()
        // Used only for kmUpdatedMs, an epoch-millisecond value, which is why a java.util Date
        // formatter sits beside DATE_FMT.
        val fmt = SimpleDateFormat("d MMM yyyy", Locale("es"))
        vs.forEachIndexed { idx, v ->
            sb.append("${idx + 1}. ${v.nick}\n")
            if (v.make.isNotBlank()) sb.append("   🔧 ${v.make}")
            if (v.year > 0)         sb.append(" · matriculado ${v.year}")
            sb.append("\n")
            // Km + data de l'última actualització.
            sb.append("   📏 ${formatKm(v.km)} km")
            // Zero means no km update has been recorded. addVehicle leaves it at 0 when the
            // starting km is 0.
            if (v.kmUpdatedMs > 0L) {
                sb.append(" (actualizado ${fmt.format(Date(v.kmUpdatedMs))})")
            }
            sb.append("\n")
            // Línia d'ITV: data + estimació + semàfor segons dies restants.
            // Si hi ha `nextItvDate` manual usem aquella; si no, l'estimació
            // de reglas oficials per any de matriculació.
            val nextItv = resolveNextItv(v, today)
            // resolveNextItv gives null only when there is no readable manual date and
            // ItvCalculator has no estimate. In that case the ITV line is left out.
            if (nextItv != null) {
                val days = ItvCalculator.daysUntil(nextItv, today)
                val marker = itvMarker(days)
                // The estimada tag depends on whether a manual date string is stored at all.
                val estimated = if (v.nextItvDate == null) " (estimada)" else ""
                sb.append("   $marker próxima ITV: ${nextItv.format(DATE_FMT)} · ${daysLabel(days)}$estimated\n")
            }
            sb.append("\n")
        }
        // trimEnd drops the blank line appended after the last vehicle.
        return CommandResult.Text(sb.toString().trimEnd())
    }

    /**
     * Unlike renderList, a car without a manual date shows up to three estimated deadlines instead
     * of one.
     */
    private fun renderItv(context: Context, circleId: String): CommandResult {
        val vs = CocheStore.load(context, circleId)
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        val sb = StringBuilder("🚗 Próximas ITVs:\n\n")
        val today = LocalDate.now()
        for (v in vs) {
            sb.append("• ${v.nick}")
            if (v.year > 0) sb.append(" (${v.year})")
            sb.append(":\n")
            // Si l'usuari ha introduït una data manual, l'usem directament
            // i ignorem el càlcul de reglas.
            val manual = v.nextItvDate
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            if (manual != null) {
                val days = ItvCalculator.daysUntil(manual, today)
                val marker = itvMarker(days)
                sb.append("   $marker ${manual.format(DATE_FMT)} · ${daysLabel(days)} · introducida por ti\n")
                sb.append("   Cuando pases la ITV, entra en \"Actualizar ITV\" y pon la siguiente.\n")
            } else {
                // n = 3 asks ItvCalculator for the next three deadlines from the registration
                // year. An empty list gets the message that the registration year is needed.
                val deadlines = ItvCalculator.upcoming(v.year, today, n = 3)
                if (deadlines.isEmpty()) {
                    sb.append("   Sin datos suficientes (falta año de matriculación).\n")
                } else {
                    for (d in deadlines) {
                        val days = ItvCalculator.daysUntil(d.date, today)
                        val marker = itvMarker(days)
                        sb.append("   $marker ${d.date.format(DATE_FMT)} · ${daysLabel(days)}\n")
                    }
                    sb.append("   (estimadas — pon la fecha real en \"Actualizar ITV\")\n")
                }
            }
            sb.append("\n")
        }
        return CommandResult.Text(sb.toString().trimEnd())
    }

    // ─── Mutations ──────────────────────────────────────────────────
    private fun addVehicle(context: Context, circleId: String, rest: String): CommandResult {
        val parts = rest.split(SEP)
        // Needs at least nick, make, year and km; fuel and ITV date are optional trailing parts.
        // So a typed "/coche add Corsa||Opel||2019||45000" also works.
        if (parts.size < 4) return CommandResult.Error("Formato: /coche add <apodo>$SEP<marca>$SEP<año>$SEP<km>[$SEP<combustible>[$SEP<itv>]]")
        val nick  = parts[0].trim()
        val make  = parts[1].trim()
        // An unparseable year or km becomes 0. The year > 0 checks elsewhere then treat the year
        // as unknown, and a km of 0 leaves the km timestamp unset.
        val year  = parts[2].trim().toIntOrNull() ?: 0
        val km    = parts[3].trim().toIntOrNull() ?: 0
        // With fewer than five parts the fuel stays UNKNOWN. renderMaintenance later flags that
        // with a warning line.
        val fuel  = if (parts.size >= 5) CocheStore.FuelType.fromLabel(parts[4])
                    else CocheStore.FuelType.UNKNOWN
        // A blank ITV field stores null, so the estimate from the registration year applies
        // instead.
        val itvDate = if (parts.size >= 6) parts[5].trim().takeIf { it.isNotBlank() } else null
        if (nick.isBlank()) return CommandResult.Error("Falta el apodo.")
        val now = System.currentTimeMillis()
        // Checked before the add so that the circle's first vehicle becomes the active one.
        val isFirst = CocheStore.load(context, circleId).isEmpty()
        val v = CocheStore.Vehicle(
            id = UUID.randomUUID().toString(),
            nick = nick, make = make, year = year, km = km,
            kmUpdatedMs = if (km > 0) now else 0L,
            createdAtMs = now,
            fuelType = fuel,
            nextItvDate = itvDate,
            isActive = isFirst, // El primer coche que añades pasa a ser el activo.
        )
        CocheStore.add(context, circleId, v)
        val sb = StringBuilder("✅ Añadido: ${v.nick}\n")
        if (v.make.isNotBlank()) sb.append("🔧 ${v.make}\n")
        if (v.year > 0)          sb.append("📅 Matriculado ${v.year}\n")
        if (v.fuelType != CocheStore.FuelType.UNKNOWN)
            sb.append("⛽ ${CocheStore.FuelType.label(v.fuelType)}\n")
        sb.append("📏 ${formatKm(v.km)} km\n")
        // Called without today, so the default LocalDate.now() applies. daysUntil is likewise
        // called with one argument, relying on its default reference day.
        val nextItv = resolveNextItv(v)
        if (nextItv != null) {
            val days = ItvCalculator.daysUntil(nextItv)
            val marker = itvMarker(days)
            val est = if (v.nextItvDate == null) " (estimada)" else ""
            sb.append("\n$marker Próxima ITV: ${nextItv.format(DATE_FMT)} · ${daysLabel(days)}$est")
        }
        return CommandResult.Text(sb.toString().trimEnd())
    }

    private fun updateKm(context: Context, circleId: String, rest: String): CommandResult {
        val vs = CocheStore.load(context, circleId)
        if (vs.isEmpty()) return CommandResult.Error("Aún no tienes coches.")
        val parts = rest.split(SEP)
        // Acepta 1 parte (solo km → si solo hay 1 coche) o 2 partes (selector + km).
        val (selector, kmRaw) = when {
            // Either branch yields a selector and a raw km string. The selector may be a vehicle
            // id from the one-car form or a "nick  ·  km" label from the select field.
            parts.size >= 2 -> parts[0].trim() to parts[1].trim()
            vs.size == 1    -> vs.first().nick to parts[0].trim()
            else            -> return CommandResult.Error(
                "Formato: /coche km <apodo>$SEP<km>"
            )
        }
        // A non-integer km such as "45.000" is rejected here, before any vehicle lookup.
        val newKm = kmRaw.toIntOrNull()
            ?: return CommandResult.Error("Km inválidos: \"$kmRaw\".")
        // Cutting at "  ·" turns "Corsa  ·  45000 km" into "Corsa". An id or plain nick has no
        // such marker and passes unchanged.
        val match = CocheStore.findByMatcher(context, circleId, selector.substringBefore("  ·").trim())
            ?: return CommandResult.Error("No encuentro el coche \"$selector\".")
        // The old km is read before saving so the reply can show the change.
        val from = match.km
        val updated = CocheStore.updateKm(context, circleId, match.id, newKm)
            ?: return CommandResult.Error("Fallo guardando.")
        // Example: 45.000 to 45.320 gives "+320". A lower reading keeps its own minus sign, and no
        // change shows "0".
        val delta = newKm - from
        val deltaFmt = if (delta > 0) "+$delta" else "$delta"
        return CommandResult.Text("📏 ${updated.nick}: ${formatKm(from)} → ${formatKm(newKm)} km ($deltaFmt)")
    }

    private fun deleteVehicle(context: Context, circleId: String, rest: String): CommandResult {
        // Deletion by label: "Corsa  ·  Opel Corsa" becomes "Corsa" for the lookup, while the
        // error message echoes the full input.
        val selector = rest.substringBefore("  ·").trim()
        val match = CocheStore.findByMatcher(context, circleId, selector)
            ?: return CommandResult.Error("No encuentro el coche \"$rest\".")
        CocheStore.delete(context, circleId, match.id)
        return CommandResult.Text("🗑 Borrado: ${match.nick}")
    }

    // ─── Utilities ──────────────────────────────────────────────────
    private fun formatKm(n: Int): String {
        // Values below 1000 need no separator and are returned as they are, negatives included.
        if (n < 1_000) return n.toString()
        // "45000" → "45.000": separador de miles con punto, sin locale.
        val s = n.toString()
        val sb = StringBuilder()
        // Walks the digits from the right and puts a dot before every third one, then reverses
        // back. 1234567 reversed is 7654321; dots go in before indexes 3 and 6, giving 765.432.1
        // and finally 1.234.567.
        s.reversed().forEachIndexed { i, ch ->
            if (i > 0 && i % 3 == 0) sb.append('.')
            sb.append(ch)
        }
        return sb.reverse().toString()
    }

    /**
     * Traffic light by days left: any negative value is red, 0 to 30 orange, 31 to 90 yellow, 91
     * and more green. The list, ITV view, add reply and ITV update reply all use this scale.
     */
    private fun itvMarker(days: Long): String = when {
        days < 0                  -> "🔴"  // vencida
        days <= 30                -> "🟠"  // próximas 4 semanas
        days <= 90                -> "🟡"  // próximos 3 meses
        else                      -> "🟢"  // cierto margen
    }

    /**
     * Coarse Spanish wording: months are whole 30-day blocks and years 365-day blocks. So 45 gives
     * "en 1 meses", 400 gives y = 1 and m = 35 / 30 = 1, so "en 1 a 1 m", and 730 gives "en 2años"
     * with m = 0.
     */
    private fun daysLabel(days: Long): String = when {
        days < 0          -> "vencida hace ${-days} días"
        days == 0L        -> "hoy"
        days == 1L        -> "mañana"
        days < 30         -> "en $days días"
        days < 365        -> "en ${days / 30} meses"
        else -> {
            val y = days / 365
            val m = (days % 365) / 30
            if (m > 0) "en $y a $m m" else "en $y años"
        }
    }

    /**
     * Traduce la etiqueta de menú pulsada a su verbo corto. Cualquier
     * otro texto se devuelve tal cual.
     */
    private fun normalizeLabel(raw: String): String {
        // Keys are the exact option texts from mainMenu. A label changed there without a change
        // here falls through to splitVerb as raw text, where it only works if its first word
        // happens to be a verb.
        val menuLabels = mapOf(
            "Añadir coche"           to "add",
            "Ver mis coches"         to "ver",
            "Actualizar km"          to "km",
            "Mantenimientos"         to "mant",
            "Registrar servicio"     to "servicio",
            "Registrar repostaje"    to "repostaje",
            "Ver consumo"            to "consumo",
            "Coste anual"            to "coste",
            "Ver historial"          to "historial",
            "Próximas ITVs"          to "itv",
            "Actualizar ITV"         to "itvup",
            "Editar coche"           to "edit",
            "Borrar coche"           to "borrar",
        )
        // The lookup is exact and case-sensitive, so typed text such as "km Corsa||45000" passes
        // through untouched.
        return menuLabels[raw] ?: raw
    }

    /**
     * Splits at the first space only. "km Corsa  ·  45000 km||45320" gives ("km", "Corsa  ·  45000
     * km||45320"), and a lone word gives an empty rest.
     */
    private fun splitVerb(label: String): Pair<String, String> {
        val i = label.indexOf(' ')
        return if (i < 0) label.lowercase() to ""
               else label.substring(0, i).lowercase() to label.substring(i + 1).trim()
    }

    // ──────────────────────────────────────────────────────────────
    // Mantenimiento
    // ──────────────────────────────────────────────────────────────

    private fun renderMaintenance(context: Context, circleId: String): CommandResult {
        // For each car, MaintenanceCalculator turns its services and today's date into one status
        // per maintenance type. The car header is written first, then one line per status.
        val vs = CocheStore.load(context, circleId)
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        val sb = StringBuilder()
        val today = LocalDate.now()
        for (v in vs) {
            val services = CocheStore.servicesFor(context, circleId, v.id)
            val statuses = MaintenanceCalculator.statusFor(v, services, today)
            sb.append("🔧 ${v.nick}")
            if (v.fuelType != CocheStore.FuelType.UNKNOWN) {
                sb.append(" (${CocheStore.FuelType.label(v.fuelType)})")
            }
            sb.append(" · ${formatKm(v.km)} km\n")
            // An UNKNOWN fuel is left out of the header and also flagged with a warning line.
            if (v.fuelType == CocheStore.FuelType.UNKNOWN) {
                sb.append("   ⚠ Combustible no definido — usa el menú \"Cambiar combustible\" para intervalos correctos.\n")
            }
            // Pinta los más urgentes primero.
            statuses.sortedBy { it.severity() }.forEach { s ->
                val emoji = severityIcon(s.severity())
                sb.append("   $emoji ${s.type.icon} ${s.type.label}")
                val bits = mutableListOf<String>()
                // A type never done gets a single text from neverDoneText. Otherwise km and days
                // remaining are each optional and are joined with " · " when both exist.
                if (s.neverDone) {
                    bits.add(MaintenanceCalculator.neverDoneText(s))
                } else {
                    // Below 500 km the raw number is shown, e.g. "quedan 420 km". From 500 up it
                    // gets thousand dots, e.g. "en 4.500 km". Overdue km are printed without dots.
                    s.kmRemaining?.let { r ->
                        bits.add(
                            when {
                                r < 0  -> "vencido por ${-r} km"
                                r < 500 -> "quedan $r km"
                                else   -> "en ${formatKm(r)} km"
                            }
                        )
                    }
                    s.daysRemaining?.let { d ->
                        bits.add(if (d < 0) "vencido hace ${-d} días" else daysLabel(d))
                    }
                }
                if (bits.isNotEmpty()) {
                    sb.append(" · ").append(bits.joinToString(" · "))
                }
                sb.append("\n")
                // The last-service line appears when either the date or the km of the previous
                // service is known.
                if (s.lastServiceDate != null || s.lastServiceKm != null) {
                    val last = mutableListOf<String>()
                    s.lastServiceDate?.let { last.add(it.format(DATE_FMT)) }
                    s.lastServiceKm?.let { last.add("${formatKm(it)} km") }
                    sb.append("      último: ${last.joinToString(" · ")}\n")
                }
            }
            sb.append("\n")
        }
        sb.append("Los intervalos son valores de mercado por tipo de combustible. Consulta el manual de tu coche si conoces los oficiales.")
        return CommandResult.Text(sb.toString().trimEnd())
    }

    /**
     * Maps calculator severities to the same colours itvMarker uses, with white for NONE.
     */
    private fun severityIcon(s: MaintenanceCalculator.Severity): String = when (s) {
        MaintenanceCalculator.Severity.OVERDUE -> "🔴"
        MaintenanceCalculator.Severity.HIGH    -> "🟠"
        MaintenanceCalculator.Severity.MEDIUM  -> "🟡"
        MaintenanceCalculator.Severity.LOW     -> "🟢"
        MaintenanceCalculator.Severity.NONE    -> "⚪"
    }

    /**
     * Prefill narrows the list to one vehicle by exact id. The type list follows that car's fuel
     * when only one car is listed; with several, the gasoline plan is offered for all of them.
     */
    private fun serviceForm(context: Context, circleId: String, prefillVehicleId: String? = null): CommandResult {
        val allVs = CocheStore.load(context, circleId)
        val vs = if (prefillVehicleId != null) allVs.filter { it.id == prefillVehicleId } else allVs
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        val today = LocalDate.now().format(DateTimeFormatter.ISO_DATE)
        val types = MaintenancePlan.forFuel(
            if (vs.size == 1) vs.first().fuelType else CocheStore.FuelType.GASOLINA
        )
        // Options are "icon label" strings. recordService accepts either this form or the bare
        // label.
        val typeOptions = types.map { "${it.icon} ${it.label}" }
        return CommandResult.Form(
            title = "🔧 Registrar servicio hecho",
            fields = buildList {
                if (vs.size > 1) {
                    add(FormField(
                        id = "coche", label = "Qué coche",
                        kind = FormField.Kind.SELECT,
                        default = "${vs.first().nick}  ·  ${vs.first().km} km",
                        options = vs.map { "${it.nick}  ·  ${it.km} km" },
                    ))
                }
                add(FormField(
                    id = "tipo", label = "Tipo de servicio",
                    kind = FormField.Kind.SELECT,
                    default = typeOptions.first(),
                    options = typeOptions,
                ))
                // The date defaults to today in ISO form. That is the format LocalDate.parse reads
                // in the 12-month cost filters.
                add(FormField("fecha", "Fecha (YYYY-MM-DD)", default = today))
                // The km default is filled only for a single car, because with several the chosen
                // car is not known until submit.
                add(FormField("km", "Km al hacerlo", hint = "45000",
                              default = if (vs.size == 1) vs.first().km.toString() else "",
                              kind = FormField.Kind.NUMBER))
                add(FormField("coste", "Coste (€, opcional)", hint = "89.50",
                              kind = FormField.Kind.NUMBER))
            },
            submitCommand = buildString {
                append("/coche servicio ")
                // One car sends its id; several send the chosen "nick  ·  km" label, which
                // recordService trims at "  ·".
                if (vs.size > 1) append("\${coche}").append(SEP) else append(vs.first().id).append(SEP)
                append("\${tipo}").append(SEP)
                append("\${fecha}").append(SEP)
                append("\${km}").append(SEP)
                // The cost comes last, so an empty cost still leaves four earlier parts for the
                // length check in recordService.
                append("\${coste}")
            },
            submitLabel = "Guardar",
        )
    }

    private fun recordService(context: Context, circleId: String, rest: String): CommandResult {
        val parts = rest.split(SEP)
        // The cost is optional, so four parts are enough.
        if (parts.size < 4) {
            return CommandResult.Error(
                "Formato: /coche servicio <coche>$SEP<tipo>$SEP<fecha>$SEP<km>[$SEP<coste>]"
            )
        }
        val selector = parts[0].substringBefore("  ·").trim()
        val typeLabel = parts[1].trim()
        val date = parts[2].trim()
        val km = parts[3].trim().toIntOrNull()
            ?: return CommandResult.Error("Km inválidos.")
        // Decimal commas are accepted: "89,50" becomes 89.5. A blank or unparseable cost is stored
        // as null rather than rejected.
        val cost = parts.getOrNull(4)?.trim()?.takeIf { it.isNotBlank() }
            ?.replace(',', '.')?.toDoubleOrNull()
        val match = CocheStore.findByMatcher(context, circleId, selector)
            ?: return CommandResult.Error("No encuentro el coche \"$selector\".")
        // Match del tipo: comparamos contra el label legible (con su icono)
        // o contra el label sin icono.
        val typeId = MaintenancePlan.CATALOG
            .firstOrNull { typeLabel == "${it.icon} ${it.label}" }?.id
            ?: MaintenancePlan.CATALOG.firstOrNull { typeLabel == it.label }?.id
            ?: return CommandResult.Error("Tipo de servicio no reconocido: \"$typeLabel\".")
        val svc = CocheStore.Service(
            id = UUID.randomUUID().toString(),
            vehicleId = match.id,
            typeId = typeId,
            date = date,
            km = km,
            cost = cost,
            notes = null,
            createdAtMs = System.currentTimeMillis(),
        )
        CocheStore.addService(context, circleId, svc)
        // Si el km del servicio supera el del coche, se actualiza el del coche.
        if (km > match.km) CocheStore.updateKm(context, circleId, match.id, km)
        // Looked up again to print the type's icon and label; typeId was taken from CATALOG a few
        // lines above.
        val tipo = MaintenancePlan.byId(typeId)!!
        val sb = StringBuilder("✅ Registrado en ${match.nick}\n")
        sb.append("${tipo.icon} ${tipo.label}\n")
        sb.append("📅 $date · 📏 ${formatKm(km)} km")
        // String.format without a locale uses the device's default, so the decimal mark follows
        // the device settings.
        if (cost != null) sb.append(String.format(" · 💶 %.2f €", cost))
        return CommandResult.Text(sb.toString())
    }

    private fun renderHistory(context: Context, circleId: String): CommandResult {
        val vs = CocheStore.load(context, circleId)
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        val sb = StringBuilder()
        for (v in vs) {
            val services = CocheStore.servicesFor(context, circleId, v.id)
            // The count in the header covers every service, including those beyond the 20 that are
            // listed.
            sb.append("📖 ${v.nick} · ${services.size} servicios\n")
            if (services.isEmpty()) {
                sb.append("   Sin registros. Usa \"Registrar servicio\" cuando hagas uno.\n\n")
                continue
            }
            // Como máximo 20 servicios por coche.
            services.take(20).forEach { s ->
                sb.append("   ${s.date} · ${formatKm(s.km)} km · ${s.label}")
                s.cost?.let { sb.append(String.format(" · %.2f €", it)) }
                sb.append("\n")
            }
            if (services.size > 20) {
                sb.append("   … y ${services.size - 20} más.\n")
            }
            // Services without a cost are skipped in the total, and a total of zero prints no
            // line.
            val total = services.mapNotNull { it.cost }.sum()
            if (total > 0.0) sb.append(String.format("   💶 Total gastado: %.2f €\n", total))
            sb.append("\n")
        }
        return CommandResult.Text(sb.toString().trimEnd())
    }

    /**
     * Offers four fuels, fewer than the add and edit forms. One car sends its id; several send a
     * "nick  ·  fuel" label.
     */
    private fun fuelForm(context: Context, circleId: String): CommandResult {
        val vs = CocheStore.load(context, circleId)
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        return CommandResult.Form(
            title = "⛽ Cambiar combustible",
            fields = buildList {
                if (vs.size > 1) {
                    add(FormField("coche", "Qué coche", kind = FormField.Kind.SELECT,
                        default = "${vs.first().nick}  ·  ${CocheStore.FuelType.label(vs.first().fuelType)}",
                        options = vs.map { "${it.nick}  ·  ${CocheStore.FuelType.label(it.fuelType)}" }))
                }
                add(FormField(
                    id = "fuel", label = "Combustible",
                    kind = FormField.Kind.SELECT,
                    default = "Gasolina",
                    options = listOf("Gasolina", "Diésel", "Híbrido", "Eléctrico"),
                ))
            },
            submitCommand = buildString {
                append("/coche fuel ")
                if (vs.size > 1) append("\${coche}").append(SEP) else append(vs.first().id).append(SEP)
                append("\${fuel}")
            },
            submitLabel = "Guardar",
        )
    }

    private fun updateFuel(context: Context, circleId: String, rest: String): CommandResult {
        val parts = rest.split(SEP)
        if (parts.size < 2) return CommandResult.Error("Formato: /coche fuel <coche>${SEP}<combustible>")
        // Trimming at "  ·" removes the fuel part of the label, e.g. "Corsa  ·  Diésel" becomes
        // "Corsa".
        val selector = parts[0].substringBefore("  ·").trim()
        val fuelType = CocheStore.FuelType.fromLabel(parts[1])
        val match = CocheStore.findByMatcher(context, circleId, selector)
            ?: return CommandResult.Error("No encuentro el coche \"$selector\".")
        // The vehicle is written back as a copy with only fuelType changed.
        CocheStore.updateVehicle(context, circleId, match.copy(fuelType = fuelType))
        return CommandResult.Text("⛽ ${match.nick} · combustible: ${CocheStore.FuelType.label(fuelType)}")
    }

    // ──────────────────────────────────────────────────────────────
    // Repostajes + consumo
    // ──────────────────────────────────────────────────────────────

    private fun refuelForm(context: Context, circleId: String, prefillVehicleId: String? = null): CommandResult {
        val allVs = CocheStore.load(context, circleId)
        val vs = if (prefillVehicleId != null) allVs.filter { it.id == prefillVehicleId } else allVs
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        val today = LocalDate.now().format(DateTimeFormatter.ISO_DATE)
        // Las opciones de combustible reúnen las de todos los coches de la lista.
        val fuelOptions = vs.flatMap { fuelOptionsFor(it.fuelType) }.distinct()
        return CommandResult.Form(
            title = "⛽ Registrar repostaje",
            fields = buildList {
                if (vs.size > 1) {
                    add(FormField("coche", "Qué coche", kind = FormField.Kind.SELECT,
                        default = "${vs.first().nick}  ·  ${vs.first().km} km",
                        options = vs.map { "${it.nick}  ·  ${it.km} km" }))
                }
                add(FormField("fecha", "Fecha (YYYY-MM-DD)", default = today))
                add(FormField("km", "Km al repostar", hint = "45320",
                              default = if (vs.size == 1) vs.first().km.toString() else "",
                              kind = FormField.Kind.NUMBER))
                add(FormField("litros", "Litros", hint = "38.5",
                              kind = FormField.Kind.NUMBER))
                add(FormField("euros", "Total pagado (€)", hint = "62.30",
                              kind = FormField.Kind.NUMBER))
                // fuelOptions is never empty here: vs has at least one car, and fuelOptionsFor
                // returns at least one label for every type, so first() always has a value.
                // Example: a diesel car and a GLP car give Diésel, GLP, Gasolina.
                add(FormField("fuel", "Combustible", kind = FormField.Kind.SELECT,
                              default = fuelOptions.first(),
                              options = fuelOptions))
            },
            submitCommand = buildString {
                append("/coche repostaje ")
                if (vs.size > 1) append("\${coche}").append(SEP) else append(vs.first().id).append(SEP)
                append("\${fecha}").append(SEP)
                append("\${km}").append(SEP)
                append("\${litros}").append(SEP)
                append("\${euros}").append(SEP)
                append("\${fuel}")
            },
            submitLabel = "Guardar",
        )
    }

    /**
     * Opciones de combustible del repostaje según el tipo del vehículo:
     *  · sin tipo o UNKNOWN: Gasolina, Diésel y GLP.
     *  · GASOLINA e HIBRIDO: Gasolina. DIESEL: Diésel. ELECTRICO: Eléctrico.
     *  · GLP y BIFUEL_GAS_GLP: GLP primero, Gasolina después.
     */
    private fun fuelOptionsFor(ft: CocheStore.FuelType?): List<String> = when (ft) {
        null, CocheStore.FuelType.UNKNOWN -> listOf("Gasolina", "Diésel", "GLP")
        CocheStore.FuelType.GASOLINA      -> listOf("Gasolina")
        CocheStore.FuelType.DIESEL        -> listOf("Diésel")
        CocheStore.FuelType.HIBRIDO       -> listOf("Gasolina")
        CocheStore.FuelType.ELECTRICO     -> listOf("Eléctrico")
        CocheStore.FuelType.GLP           -> listOf("GLP", "Gasolina")
        CocheStore.FuelType.BIFUEL_GAS_GLP -> listOf("GLP", "Gasolina")
    }

    private fun recordRefuel(context: Context, circleId: String, rest: String): CommandResult {
        val parts = rest.split(SEP)
        // All six parts are required, but euros may be blank or invalid and then count as 0.0.
        if (parts.size < 6) {
            return CommandResult.Error(
                "Formato: /coche repostaje <coche>$SEP<fecha>$SEP<km>$SEP<litros>$SEP<euros>$SEP<fuel>"
            )
        }
        val selector = parts[0].substringBefore("  ·").trim()
        val date = parts[1].trim()
        val km = parts[2].trim().toIntOrNull()
            ?: return CommandResult.Error("Km inválidos.")
        val liters = parts[3].trim().replace(',', '.').toDoubleOrNull()
            ?: return CommandResult.Error("Litros inválidos.")
        val euros = parts[4].trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        val fuel = CocheStore.FuelType.fromLabel(parts[5])
        // Only the digit layout is checked, so an impossible month or day gets through. The
        // 12-month cost filters later drop such a record because LocalDate.parse fails on it.
        if (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            return CommandResult.Error("Fecha inválida. YYYY-MM-DD.")
        }
        val match = CocheStore.findByMatcher(context, circleId, selector)
            ?: return CommandResult.Error("No encuentro el coche \"$selector\".")
        val ref = CocheStore.Refuel(
            id = java.util.UUID.randomUUID().toString(),
            vehicleId = match.id,
            date = date,
            km = km,
            liters = liters,
            euros = euros,
            fuelType = fuel,
            notes = null,
            createdAtMs = System.currentTimeMillis(),
        )
        // Saved before the summary is computed, so the new refuel is part of the list passed to
        // ConsumoCalculator.
        CocheStore.addRefuel(context, circleId, ref)
        // Si el km del repostaje supera el del coche, se actualiza, igual
        // que con el servicio.
        if (km > match.km) CocheStore.updateKm(context, circleId, match.id, km)
        // Si el cálculo marca el último tramo como anómalo y ya hay media
        // de los últimos 5, avisamos en la campana.
        val all = CocheStore.refuelsFor(context, circleId, match.id)
        // The summary is taken for this refuel's fuel only. A car that uses two fuels therefore
        // keeps separate segments and averages for each.
        val summary = ConsumoCalculator.byFuel(all)[fuel]
        if (summary?.recentAnomaly == true && summary.avgLitersPer100Last5 != null) {
            // The notice id includes the refuel id, so each flagged refuel gets its own notice
            // rather than sharing one per car.
            NotificationCenter.emit(
                context = context,
                bot = "coche",
                circleId = circleId,
                severity = NotificationCenter.Severity.MEDIUM,
                title = "Consumo alto en ${match.nick}",
                body = "Último tramo por encima de la media (+25%). Revisa neumáticos, filtro de aire o estilo de conducción.",
                deepLink = "coche consumo",
                id = "consumo_${match.id}_${ref.id}",
            )
        }
        val sb = StringBuilder("⛽ Registrado en ${match.nick}\n")
        sb.append(String.format(
            "📅 $date · 📏 ${formatKm(km)} km · %.2f L · %.2f €\n", liters, euros
        ))
        // When the summary has no segments yet, the reply asks for a second refuel instead of
        // showing the consumption of the last segment.
        val last = summary?.segments?.lastOrNull()
        if (last != null) {
            sb.append(String.format(
                "📊 Tramo: %.1f L/100km · %.3f €/L\n",
                last.litersPer100, last.euroPerLiter,
            ))
        } else {
            sb.append("📊 Falta un segundo repostaje para calcular consumo.\n")
        }
        summary?.avgLitersPer100Last5?.let { avg ->
            sb.append(String.format("📈 Media últimos 5: %.1f L/100km", avg))
        }
        return CommandResult.Text(sb.toString().trimEnd())
    }

    private fun renderConsumo(context: Context, circleId: String): CommandResult {
        val vs = CocheStore.load(context, circleId)
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        val sb = StringBuilder()
        for (v in vs) {
            sb.append("⛽ ${v.nick}\n")
            val all = CocheStore.refuelsFor(context, circleId, v.id)
            if (all.isEmpty()) {
                sb.append("   Sin repostajes registrados. Toca ⋮ · Repostaje.\n\n")
                continue
            }
            val byFuel = ConsumoCalculator.byFuel(all)
            for ((fuel, s) in byFuel) {
                // The refuel count shown for each fuel group is the number of segments plus one.
                sb.append("   ${CocheStore.FuelType.label(fuel)}  ·  ${s.segments.size + 1} repostajes\n")
                // avgEuroPerLiter may be null even when the km average exists; it then prints as
                // 0.000.
                if (s.avgLitersPer100Last5 != null) {
                    sb.append(String.format(
                        "      📊 %.1f L/100km · %.3f €/L",
                        s.avgLitersPer100Last5,
                        s.avgEuroPerLiter ?: 0.0,
                    ))
                    if (s.recentAnomaly) sb.append(" · 🚨 último tramo alto")
                    sb.append("\n")
                } else {
                    sb.append("      Falta un 2º repostaje para calcular consumo.\n")
                }
                // Totals print only when some liters were recorded for that fuel.
                if (s.totalLiters > 0.0) {
                    sb.append(String.format(
                        "      Total: %.1f L · %.2f €\n",
                        s.totalLiters, s.totalEuros,
                    ))
                }
            }
            sb.append("\n")
        }
        return CommandResult.Text(sb.toString().trimEnd())
    }

    private fun setActive(context: Context, circleId: String, rest: String): CommandResult {
        val selector = rest.substringBefore("  ·").trim()
        val match = CocheStore.findByMatcher(context, circleId, selector)
            ?: return CommandResult.Error("No encuentro el coche \"$rest\".")
        // markActive makes this car the principal one. The reply tells the user that km detected
        // by GPS will build up on it.
        CocheStore.markActive(context, circleId, match.id)
        return CommandResult.Text(
            "🚗 ${match.nick} es ahora tu coche principal. " +
            "Los km detectados por GPS se acumularán aquí."
        )
    }

    // ──────────────────────────────────────────────────────────────
    // Confirmación de km detectados por GPS
    // ──────────────────────────────────────────────────────────────

    private fun confirmKm(context: Context, circleId: String, rest: String): CommandResult {
        // km and pendingKm are captured before confirmPendingKm, so the reply can show the before
        // value, the after value and the confirmed amount.
        val selector = rest.substringBefore("  ·").trim()
        val match = CocheStore.findByMatcher(context, circleId, selector)
            ?: return CommandResult.Error("Coche no encontrado.")
        val before = match.km
        val pendingDelta = match.pendingKm
        val updated = CocheStore.confirmPendingKm(context, circleId, match.id)
            ?: return CommandResult.Error("Fallo guardando.")
        return CommandResult.Text(
            "📏 ${updated.nick}: ${formatKm(before)} → ${formatKm(updated.km)} km " +
            "(+${pendingDelta} km confirmados desde GPS)"
        )
    }

    private fun discardKm(context: Context, circleId: String, rest: String): CommandResult {
        val selector = rest.substringBefore("  ·").trim()
        val match = CocheStore.findByMatcher(context, circleId, selector)
            ?: return CommandResult.Error("Coche no encontrado.")
        // Captured before discardPendingKm so the reply can state how many km were dropped.
        val discarded = match.pendingKm
        CocheStore.discardPendingKm(context, circleId, match.id)
        return CommandResult.Text(
            "🗑 ${match.nick}: descartados $discarded km detectados por GPS."
        )
    }

    // ──────────────────────────────────────────────────────────────
    // Resumen de coste anual
    // ──────────────────────────────────────────────────────────────

    private fun renderCosteAnual(context: Context, circleId: String): CommandResult {
        val vs = CocheStore.load(context, circleId)
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        // The window is one year back from today and includes the cutoff day. Records dated on the
        // cutoff count, earlier ones do not, and dates that do not parse are left out.
        val cutoff = LocalDate.now().minusYears(1)
        val sb = StringBuilder()
        for (v in vs) {
            val servicios = CocheStore.servicesFor(context, circleId, v.id)
                .filter { s ->
                    val d = runCatching { LocalDate.parse(s.date) }.getOrNull()
                    d != null && !d.isBefore(cutoff)
                }
            val repostajes = CocheStore.refuelsFor(context, circleId, v.id)
                .filter { r ->
                    val d = runCatching { LocalDate.parse(r.date) }.getOrNull()
                    d != null && !d.isBefore(cutoff)
                }
            val gastoServicios = servicios.mapNotNull { it.cost }.sum()
            val gastoCombustible = repostajes.sumOf { it.euros }
            val total = gastoServicios + gastoCombustible
            // Km recorridos: diferencia entre el km máximo y el mínimo de
            // los repostajes del último año.
            val kmYear = if (repostajes.size >= 2) (repostajes.maxOf { it.km } - repostajes.minOf { it.km }) else 0
            sb.append("💶 ${v.nick} · últimos 12 meses\n")
            sb.append(String.format(
                "   ⛽ Combustible: %.2f € (%d repostajes)\n",
                gastoCombustible, repostajes.size,
            ))
            sb.append(String.format(
                "   🔧 Mantenimiento: %.2f € (%d servicios)\n",
                gastoServicios, servicios.size,
            ))
            sb.append("   ─────────────────\n")
            sb.append(String.format("   TOTAL: %.2f €\n", total))
            // Example: refuels within the year at 40.000 and 52.000 km give 12.000 km, and a total
            // of 1.800 € then works out to 0.150 €/km. With fewer than two refuels kmYear is 0, so
            // this block and its division are skipped.
            if (kmYear > 0) {
                val perKm = total / kmYear
                sb.append(String.format(
                    "   Recorrido: %s km · %.3f €/km\n", formatKm(kmYear), perKm
                ))
            }
            sb.append("\n")
        }
        sb.append("Nota: no incluye seguro, impuesto de circulación ni ITV — llegan en próxima fase.")
        return CommandResult.Text(sb.toString().trimEnd())
    }

    // ──────────────────────────────────────────────────────────────
    // Export de historial por vehículo (texto plano)
    // ──────────────────────────────────────────────────────────────

    /** Construye un resumen legible del vehículo (datos + servicios +
     *  repostajes + consumo + coste de 12 meses). Devuelve null si el
     *  vehículo no existe. */
    fun buildExportText(context: Context, circleId: String, vehicleId: String): String? {
        // The vehicle is looked up by exact id only, unlike the handlers that go through
        // findByMatcher.
        val v = CocheStore.load(context, circleId).firstOrNull { it.id == vehicleId } ?: return null
        val servicios = CocheStore.servicesFor(context, circleId, v.id)
        val repostajes = CocheStore.refuelsFor(context, circleId, v.id)
        val sb = StringBuilder()
        sb.append("═══════════════════════════════════════\n")
        sb.append("   HISTORIAL DE ${v.nick.uppercase()}\n")
        sb.append("═══════════════════════════════════════\n\n")
        sb.append("Marca y modelo: ${v.make.ifBlank { "?" }}\n")
        sb.append("Matriculación:  ${if (v.year > 0) v.year else "?"}\n")
        sb.append("Combustible:    ${CocheStore.FuelType.label(v.fuelType)}\n")
        sb.append("Km actuales:    ${formatKm(v.km)} km\n")
        // The manual ITV string is printed as stored; the export shows no estimated date.
        if (v.nextItvDate != null) sb.append("Próxima ITV:    ${v.nextItvDate}\n")
        sb.append("Exportado:      ${java.time.LocalDate.now()}\n\n")

        sb.append("─── SERVICIOS DE MANTENIMIENTO ───\n")
        if (servicios.isEmpty()) {
            sb.append("(sin servicios registrados)\n")
        } else {
            // Every service is listed here, without the 20-item cap used in renderHistory.
            servicios.forEach { s ->
                sb.append("• ${s.date} · ${formatKm(s.km)} km · ${s.label}")
                s.cost?.let { sb.append(String.format(" · %.2f €", it)) }
                sb.append("\n")
            }
            val total = servicios.mapNotNull { it.cost }.sum()
            if (total > 0.0) sb.append(String.format("\nTotal servicios: %.2f €\n", total))
        }
        sb.append("\n─── REPOSTAJES ───\n")
        if (repostajes.isEmpty()) {
            sb.append("(sin repostajes registrados)\n")
        } else {
            repostajes.forEach { r ->
                sb.append("• ${r.date} · ${formatKm(r.km)} km · ")
                sb.append(CocheStore.FuelType.label(r.fuelType))
                sb.append(String.format(" · %.2f L · %.2f €", r.liters, r.euros))
                sb.append("\n")
            }
            val totalEur = repostajes.sumOf { it.euros }
            val totalLit = repostajes.sumOf { it.liters }
            sb.append(String.format("\nTotal: %.2f L · %.2f €\n", totalLit, totalEur))
        }
        // Bloque de consumo si hay datos suficientes en al menos un combustible.
        val byFuel = ConsumoCalculator.byFuel(repostajes)
        // The consumption block appears only when at least one fuel has a recent average. Within
        // the block, fuels without one are skipped.
        val hayConsumo = byFuel.values.any { it.avgLitersPer100Last5 != null }
        if (hayConsumo) {
            sb.append("\n─── CONSUMO MEDIO ───\n")
            for ((fuel, s) in byFuel) {
                if (s.avgLitersPer100Last5 != null) {
                    sb.append(String.format(
                        "%s: %.1f L/100km · %.3f €/L\n",
                        CocheStore.FuelType.label(fuel),
                        s.avgLitersPer100Last5,
                        s.avgEuroPerLiter ?: 0.0,
                    ))
                }
            }
        }
        sb.append("\n─── COSTE 12 MESES ───\n")
        // Same 12-month rule as renderCosteAnual, applied to the lists already loaded. Unlike that
        // view, the export prints no km or per-km figure.
        val cutoff = java.time.LocalDate.now().minusYears(1)
        val gastoServ = servicios.filter { s ->
            val d = runCatching { java.time.LocalDate.parse(s.date) }.getOrNull()
            d != null && !d.isBefore(cutoff)
        }.mapNotNull { it.cost }.sum()
        val gastoRef = repostajes.filter { r ->
            val d = runCatching { java.time.LocalDate.parse(r.date) }.getOrNull()
            d != null && !d.isBefore(cutoff)
        }.sumOf { it.euros }
        sb.append(String.format("Combustible:    %.2f €\n", gastoRef))
        sb.append(String.format("Mantenimiento:  %.2f €\n", gastoServ))
        sb.append(String.format("TOTAL:          %.2f €\n", gastoServ + gastoRef))
        return sb.toString()
    }

    // ──────────────────────────────────────────────────────────────
    // Próxima ITV
    // ──────────────────────────────────────────────────────────────

    /** Coches que corresponden a `prefill`: por id o, si no, por la etiqueta del selector. */
    private fun prefillMatches(context: Context, circleId: String, all: List<CocheStore.Vehicle>, prefill: String): List<CocheStore.Vehicle> =
        all.filter { it.id == prefill }.ifEmpty {
            // Trimming at "  ·" lets a select label such as "Corsa  ·  sin fecha" find its car.
            // The matcher gives at most one car, so the list holds zero or one entries.
            listOfNotNull(CocheStore.findByMatcher(context, circleId, prefill.substringBefore("  ·").trim()))
        }

    private fun itvUpdateForm(context: Context, circleId: String, prefillVehicleId: String? = null): CommandResult {
        val allVs = CocheStore.load(context, circleId)
        // Two-step flow. With several cars, the first form posts "/coche itvup <label>" without
        // SEP. run() sends it back here as prefill, prefillMatches narrows it to one car, and the
        // date form follows.
        val vs = if (prefillVehicleId != null) prefillMatches(context, circleId, allVs, prefillVehicleId) else allVs
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        // Con varios coches se elige primero el coche y después se muestra su fecha.
        if (vs.size > 1) return CommandResult.Form(
            title = "🗓 Actualizar ITV",
            fields = listOf(FormField("coche", "Qué coche", kind = FormField.Kind.SELECT,
                default = "${vs.first().nick}  ·  ${vs.first().nextItvDate ?: "sin fecha"}",
                options = vs.map { "${it.nick}  ·  ${it.nextItvDate ?: "sin fecha"}" })),
            submitCommand = "/coche itvup \${coche}",
            submitLabel = "Siguiente",
        )
        // With one car the date form embeds its id, so updateItvDate receives "<id>||<date>".
        return CommandResult.Form(
            title = "🗓 Actualizar ITV",
            fields = buildList {
                // The default date comes from the chosen vehicle.
                add(FormField("fecha", "Próxima ITV (YYYY-MM-DD)", hint = "2028-03-15",
                              default = vs.first().nextItvDate ?: ""))
            },
            submitCommand = buildString {
                append("/coche itvup ")
                append(vs.first().id).append(SEP)
                append("\${fecha}")
            },
            submitLabel = "Guardar",
        )
    }

    private fun updateItvDate(context: Context, circleId: String, rest: String): CommandResult {
        val parts = rest.split(SEP)
        if (parts.size < 2) return CommandResult.Error("Formato: /coche itvup <coche>$SEP<fecha YYYY-MM-DD>")
        val selector = parts[0].substringBefore("  ·").trim()
        val date = parts[1].trim()
        // Fecha vacía = borrar la manual y volver a la estimada.
        if (date.isNotBlank() && !date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            return CommandResult.Error("Fecha inválida. Formato YYYY-MM-DD.")
        }
        val match = CocheStore.findByMatcher(context, circleId, selector)
            ?: return CommandResult.Error("No encuentro el coche \"$selector\".")
        // An empty date becomes null, which resolveNextItv treats as having no manual date.
        val newDate = date.takeIf { it.isNotBlank() }
        CocheStore.updateVehicle(context, circleId, match.copy(nextItvDate = newDate))
        if (newDate == null) {
            return CommandResult.Text("🗓 ${match.nick} · ITV borrada (se usará la estimada por matriculación).")
        }
        // If the date has the right layout but does not parse, days is null. The plain calendar
        // emoji is then used and the time label is left out.
        val days = runCatching { LocalDate.parse(newDate) }.getOrNull()
            ?.let { ItvCalculator.daysUntil(it) }
        val marker = if (days != null) itvMarker(days) else "🗓"
        val extra = if (days != null) " · ${daysLabel(days)}" else ""
        return CommandResult.Text("$marker ${match.nick} · próxima ITV: $newDate$extra")
    }

    // ──────────────────────────────────────────────────────────────
    // Edición de vehículo
    // ──────────────────────────────────────────────────────────────

    private fun editForm(context: Context, circleId: String, prefillVehicleId: String? = null): CommandResult {
        val allVs = CocheStore.load(context, circleId)
        // Same two-step flow as itvUpdateForm: several cars lead to a car picker whose choice
        // comes back here as prefill.
        val vs = if (prefillVehicleId != null) prefillMatches(context, circleId, allVs, prefillVehicleId) else allVs
        if (vs.isEmpty()) return CommandResult.Text("🚗 Aún no tienes coches.")
        // Con varios coches se elige primero el coche y después se muestran sus datos.
        if (vs.size > 1) return CommandResult.Form(
            title = "✏ Editar coche",
            fields = listOf(FormField("coche", "Qué coche editar", kind = FormField.Kind.SELECT,
                default = "${vs.first().nick}  ·  ${vs.first().make}",
                options = vs.map { "${it.nick}  ·  ${it.make}" })),
            submitCommand = "/coche edit \${coche}",
            submitLabel = "Siguiente",
        )
        // Same six labels as addForm. The current fuel is preselected when known, otherwise
        // Gasolina.
        val fuelOptions = listOf("Gasolina", "Diésel", "Híbrido", "Eléctrico", "GLP", "Gasolina + GLP")
        // Los valores por defecto salen del coche elegido.
        val v = vs.first()
        return CommandResult.Form(
            title = "✏ Editar coche",
            fields = buildList {
                add(FormField("nick", "Apodo", default = v.nick))
                add(FormField("marca", "Marca y modelo", default = v.make))
                add(FormField("year", "Año matriculación",
                              default = if (v.year > 0) v.year.toString() else "",
                              kind = FormField.Kind.NUMBER))
                add(FormField("km", "Km actuales", default = v.km.toString(),
                              kind = FormField.Kind.NUMBER))
                add(FormField("fuel", "Combustible", kind = FormField.Kind.SELECT,
                              default = if (v.fuelType != CocheStore.FuelType.UNKNOWN)
                                  CocheStore.FuelType.label(v.fuelType) else "Gasolina",
                              options = fuelOptions))
                add(FormField("itv", "Próxima ITV (opcional)", hint = "YYYY-MM-DD",
                              default = v.nextItvDate ?: ""))
                // Body and paint options come from the enum labels, and applyEdit reads them back
                // by label.
                add(FormField("body", "Tipo de vehículo", kind = FormField.Kind.SELECT,
                              default = v.body.label,
                              options = CocheStore.Body.values().map { it.label }))
                add(FormField("color", "Color", kind = FormField.Kind.SELECT,
                              default = v.paint.label,
                              options = CocheStore.Paint.values().map { it.label }))
            },
            submitCommand = buildString {
                // Nine parts: the id first, then the fields in the order applyEdit indexes them,
                // with body and paint at 7 and 8.
                append("/coche edit ")
                append(v.id).append(SEP)
                append("\${nick}").append(SEP)
                append("\${marca}").append(SEP)
                append("\${year}").append(SEP)
                append("\${km}").append(SEP)
                append("\${fuel}").append(SEP)
                append("\${itv}").append(SEP)
                append("\${body}").append(SEP)
                append("\${color}")
            },
            submitLabel = "Guardar",
        )
    }

    private fun applyEdit(context: Context, circleId: String, rest: String): CommandResult {
        val parts = rest.split(SEP)
        // Seven parts are required. Body and paint at indexes 7 and 8 are optional and keep the
        // stored values when absent.
        if (parts.size < 7) {
            return CommandResult.Error(
                "Formato: /coche edit <coche>$SEP<apodo>$SEP<marca>$SEP<año>$SEP<km>$SEP<fuel>$SEP<itv>"
            )
        }
        val selector = parts[0].substringBefore("  ·").trim()
        val match = CocheStore.findByMatcher(context, circleId, selector)
            ?: return CommandResult.Error("No encuentro el coche \"$selector\".")
        // Campos vacíos o inválidos conservan el valor anterior (salvo marca e ITV).
        val nick = parts[1].trim().ifBlank { match.nick }
        // Make is taken as typed, so a blank field clears it.
        val make = parts[2].trim()
        // A blank or non-numeric year or km keeps the stored value.
        val year = parts[3].trim().toIntOrNull() ?: match.year
        val km = parts[4].trim().toIntOrNull() ?: match.km
        val fuel = CocheStore.FuelType.fromLabel(parts[5])
        // A blank ITV field clears the manual date, which switches the car back to the estimate.
        val itvDate = parts[6].trim().takeIf { it.isNotBlank() }
        val body = parts.getOrNull(7)?.let { CocheStore.Body.fromLabel(it) } ?: match.body
        val paint = parts.getOrNull(8)?.let { CocheStore.Paint.fromLabel(it) } ?: match.paint
        // The km timestamp moves only when km actually changes, so saving unchanged data leaves
        // renderList's "actualizado" date alone. A fuel label that maps to UNKNOWN keeps the old
        // fuel.
        val updated = match.copy(
            nick = nick,
            make = make,
            year = year,
            km = km,
            kmUpdatedMs = if (km != match.km) System.currentTimeMillis() else match.kmUpdatedMs,
            fuelType = if (fuel != CocheStore.FuelType.UNKNOWN) fuel else match.fuelType,
            nextItvDate = itvDate,
            body = body,
            paint = paint,
        )
        CocheStore.updateVehicle(context, circleId, updated)
        val sb = StringBuilder("✏ Guardado: ${updated.nick}\n")
        if (updated.make.isNotBlank()) sb.append("🔧 ${updated.make}\n")
        if (updated.year > 0)          sb.append("📅 ${updated.year}\n")
        if (updated.fuelType != CocheStore.FuelType.UNKNOWN)
            sb.append("⛽ ${CocheStore.FuelType.label(updated.fuelType)}\n")
        sb.append("📏 ${formatKm(updated.km)} km\n")
        if (updated.nextItvDate != null) sb.append("🗓 ITV: ${updated.nextItvDate}")
        return CommandResult.Text(sb.toString().trimEnd())
    }

    // ──────────────────────────────────────────────────────────────
    // Avisos en la campana de notificaciones
    //
    // Se emiten avisos de ITV, seguro y mantenimiento para lo que ya
    // vence o vence pronto, calculados al vuelo desde la fecha real
    // (`nextItvDate`) o la estimada por la regla de matriculación
    // (`ItvCalculator`). El stableId de la ITV incluye la fecha, así que
    // al poner la siguiente nace un aviso nuevo.
    // ──────────────────────────────────────────────────────────────

    /** Fecha efectiva de la próxima ITV de un vehículo: la introducida
     *  a mano si se puede leer; si no, la estimada por la regla de
     *  matriculación. */
    private fun resolveNextItv(v: CocheStore.Vehicle, today: LocalDate = LocalDate.now()): LocalDate? {
        val manual = v.nextItvDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // La fecha manual manda, esté por venir o ya vencida.
        if (manual != null && !manual.isBefore(today)) return manual
        if (manual != null) return manual  // ya vencida del todo: la mostramos así
        // The registration-year estimate applies only without a readable manual date. The result
        // is null when ItvCalculator has none.
        return ItvCalculator.nextItv(v.year, today)?.date
    }

    /** Entrada pública para refrescar los avisos de la campana sin
     *  abrir /coche. Mismo refresco que el slash al correrlo. */
    fun refreshAvisos(context: Context, circleId: String) = refreshItvAvisos(context, circleId)

    /**
     * Rebuilds each car's bell notices in one pass: ITV, then insurance, then maintenance. Each
     * kind uses a stable id so repeated runs reuse the same id, and ids that no longer apply are
     * deleted first.
     */
    private fun refreshItvAvisos(context: Context, circleId: String) {
        val today = LocalDate.now()
        for (v in CocheStore.load(context, circleId)) {
            // ── ITV ──────────────────────────────────────────────────
            val next = resolveNextItv(v, today)
            // Los avisos de ITV de este coche con otra fecha ya no valen y se borran.
            val itvId = next?.let { "itv_${v.id}_$it" }
            // listAll takes no circle, so the id prefix built from the vehicle id is what scopes
            // the deletion.
            NotificationCenter.listAll(context)
                .filter { it.id.startsWith("itv_${v.id}_") && it.id != itvId }
                .forEach { NotificationCenter.delete(context, it.id) }
            if (next != null) {
                val days = ItvCalculator.daysUntil(next, today)
                if (days <= 90) {                 // ~3 meses de ventana
                    // Overdue and up to 15 days left are HIGH, 16 to 30 MEDIUM, and 31 to 90 LOW.
                    // Beyond 90 days no ITV notice is emitted.
                    val severity = when {
                        days < 0  -> NotificationCenter.Severity.HIGH     // vencida
                        days <= 15 -> NotificationCenter.Severity.HIGH
                        days <= 30 -> NotificationCenter.Severity.MEDIUM
                        else -> NotificationCenter.Severity.LOW
                    }
                    // Because the date is part of the id, entering the next ITV date makes the
                    // cleanup above remove the old notice, and a new one is created.
                    NotificationCenter.emit(
                        context = context,
                        bot = "coche",
                        circleId = circleId,
                        severity = severity,
                        title = "ITV de ${v.nick} · ${daysLabel(days)}",
                        body = "Fecha: ${next.format(DATE_FMT)}",
                        deepLink = "coche itv",
                        id = "itv_${v.id}_$next",
                    )
                }
            }
            // ── Seguro ───────────────────────────────────────────────
            // Sin aviso si no hay caducidad apuntada o vence en más de 30 días.
            val exp = v.insuranceExpires
            // Los avisos del seguro de este coche con otra fecha ya no valen y se borran.
            NotificationCenter.listAll(context)
                .filter { it.id.startsWith("seguro_${v.id}_") && it.id != "seguro_${v.id}_$exp" }
                .forEach { NotificationCenter.delete(context, it.id) }
            // When exp is null, the cleanup just above keeps only an id ending in "null", which
            // this function never emits, so all insurance notices of the car are cleared.
            // Otherwise 7 days or fewer, expired included, is HIGH and 8 to 30 is MEDIUM.
            if (exp != null) {
                val days = ItvCalculator.daysUntil(exp, today)
                if (days <= 30) {
                    // The body joins the insurer from insuranceField("company"), when present,
                    // with the expiry date.
                    NotificationCenter.emit(
                        context = context,
                        bot = "coche",
                        circleId = circleId,
                        severity = if (days <= 7) NotificationCenter.Severity.HIGH
                                   else NotificationCenter.Severity.MEDIUM,
                        title = "🛡️ Seguro de ${v.nick} · ${if (days < 0) "caducado" else daysLabel(days)}",
                        body = listOfNotNull(v.insuranceField("company"), "Vence ${exp.format(DATE_FMT)}")
                            .joinToString(" · "),
                        deepLink = "coche",
                        id = "seguro_${v.id}_$exp",
                    )
                }
            }
            // ── Mantenimiento (aceite, frenos, neumáticos…) ───────────
            val services = CocheStore.servicesFor(context, circleId, v.id)
            // Statuses are split in two: never-done ones are grouped into one notice, and each of
            // the rest gets its own notice.
            val allStats = MaintenanceCalculator.statusFor(v, services, today)
            val stats = allStats.filter { !it.neverDone }

            // Mantenimientos sin ningún registro: un solo aviso agrupado
            // por coche, que se borra cuando ya no queda ninguno.
            val pendientes = allStats.filter { it.neverDone }
            // A fixed id per car keeps the grouped notice under one id. It is deleted once no
            // never-done type remains.
            val pendId = "sinreg_${v.id}"
            if (pendientes.isEmpty()) {
                NotificationCenter.delete(context, pendId)
            } else {
                NotificationCenter.emit(
                    context = context,
                    bot = "coche",
                    circleId = circleId,
                    severity = NotificationCenter.Severity.HIGH,
                    title = "🗓 ${v.nick}: ${pendientes.size} mantenimiento" +
                        (if (pendientes.size == 1) "" else "s") + " sin programar",
                    body = "Sin registro y ya tocaban por km o antigüedad: " +
                        pendientes.joinToString(", ") { it.type.label } +
                        ". Prográmalos (⋮ · Programar revisión) o registra el servicio si ya se hizo.",
                    deepLink = "coche",
                    id = pendId,
                )
            }

            // Un stableId por tipo de mantenimiento. Los avisos con el
            // prefijo "mant_<vehicle>_" cuyo tipo ya no toca mostrar se
            // comparan contra la lista viva y se borran.
            val live = stats
                .filter { it.severity() != MaintenanceCalculator.Severity.NONE }
                .map { "mant_${v.id}_${it.type.id}" }
                .toSet()
            NotificationCenter.listAll(context)
                .filter { it.id.startsWith("mant_${v.id}_") && it.id !in live }
                .forEach { NotificationCenter.delete(context, it.id) }

            // NONE is skipped with continue, matching its exclusion from live. Any notice left
            // over from an earlier non-NONE state has therefore already been deleted above.
            for (s in stats) {
                val sev = when (s.severity()) {
                    MaintenanceCalculator.Severity.OVERDUE ->
                        NotificationCenter.Severity.HIGH
                    MaintenanceCalculator.Severity.HIGH ->
                        NotificationCenter.Severity.HIGH
                    MaintenanceCalculator.Severity.MEDIUM ->
                        NotificationCenter.Severity.MEDIUM
                    MaintenanceCalculator.Severity.LOW ->
                        NotificationCenter.Severity.LOW
                    MaintenanceCalculator.Severity.NONE -> continue
                }
                // Body parts are a planned-review note when the status is only planned, then km
                // and days remaining. Remaining km always get thousand dots here, unlike the 500
                // km rule in renderMaintenance.
                val body = buildList {
                    if (s.planned) add("revisión planificada (no hay registro)")
                    s.kmRemaining?.let { r ->
                        add(if (r < 0) "vencido por ${-r} km" else "quedan ${formatKm(r)} km")
                    }
                    s.daysRemaining?.let { d ->
                        add(if (d < 0) "vencido hace ${-d} días" else daysLabel(d))
                    }
                }.joinToString(" · ")
                NotificationCenter.emit(
                    context = context,
                    bot = "coche",
                    circleId = circleId,
                    severity = sev,
                    title = "${s.type.icon} ${s.type.label} · ${v.nick}",
                    body = body,
                    deepLink = "coche mant",
                    id = "mant_${v.id}_${s.type.id}",
                )
            }
        }
    }
}
