/*
 * Hosts a per-circle personal notebook: typed lines and slash-command replies are written through
 * SelfChatStore under the circle id taken from the launching intent, and after every change the
 * whole list is reloaded into NoteAdapter. A line starting with "/" is split into command and
 * arguments, looked up in SlashCommandRegistry and run in the lifecycle scope. Its CommandResult
 * becomes a text note, an error note, card notes or an input form, and submitting the form
 * re-enters the same command path. Notes whose tap URL carries coordinates start turn-by-turn
 * navigation, choosing Waze or Google Maps by 30 days of foreground usage when usage access is
 * granted and asking the user otherwise. Long-press offers copy, pin and delete, and the toolbar
 * menu clears the whole circle.
 */
package com.pelrolin.cerca.ui

import android.app.AppOpsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.Card
import com.pelrolin.cerca.assistant.CommandResult
import com.pelrolin.cerca.assistant.FormField
import com.pelrolin.cerca.assistant.SelfChatStore
import com.pelrolin.cerca.assistant.SlashCommandRegistry
import com.pelrolin.cerca.databinding.ItemSlashHintBinding
import com.pelrolin.cerca.family.RemoteImageLoader
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Cuaderno personal por círculo: notas propias y respuestas de comandos `/`,
 * visibles solo para el usuario.
 */
class SelfChatActivity : AppCompatActivity() {

    /**
     * Key for every SelfChatStore call; it is set once in onCreate from the intent and not changed
     * afterwards.
     */
    private var circleId: String = ""
    /**
     * Used only for the toolbar title; falls back to "Bloc personal" when the extra is missing or
     * blank.
     */
    private var circleName: String = ""

    /**
     * Bound in onCreate before any method that reads them can run; submitInput, executeSlash and
     * renderAll all assume they are initialised.
     */
    private lateinit var notes: RecyclerView
    private lateinit var input: TextInputEditText
    private lateinit var sendBtn: MaterialButton
    private lateinit var adapter: NoteAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_chat)

        // Without a circle id there is nothing to load or write, so the activity finishes and
        // onCreate returns before any view is wired.
        circleId = intent.getStringExtra(EXTRA_CIRCLE_ID) ?: run { finish(); return }
        circleName = intent.getStringExtra(EXTRA_CIRCLE_NAME)?.takeIf { it.isNotBlank() } ?: "Bloc personal"

        // Start of today in the device's time zone, as epoch milliseconds; it goes to the store's
        // purge before the first render, so the first list shown already reflects that call.
        val midnightMs = java.time.LocalDate.now()
            .atStartOfDay(java.time.ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        SelfChatStore.purgeStaleBotNotes(this, circleId, midnightMs)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "Tú en $circleName"
        toolbar.subtitle = "🔒 solo tú lo ves"
        toolbar.setNavigationOnClickListener { finish() }
        // Only the clear action is consumed; any other menu id returns false so default handling
        // continues.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_clear_self_chat -> { confirmClearAll(); true }
                else -> false
            }
        }

        notes = findViewById(R.id.notes)
        input = findViewById(R.id.input_text)
        sendBtn = findViewById(R.id.btn_send)

        // The adapter gets callbacks instead of the activity; a tap does nothing unless the note
        // has a tap URL.
        adapter = NoteAdapter(
            scope = lifecycleScope,
            onLongPress = { showNoteActions(it) },
            onTap = { note ->
                val url = note.tapUrl
                if (url != null) {
                    // Coordinate-bearing URLs go to the navigation flow; any other non-blank URL
                    // is handed to the system as a plain ACTION_VIEW.
                    val fuel = fuelDestination(url)
                    if (fuel != null) {
                        openFuelNavigation(fuel.first, fuel.second)
                    } else if (url.isNotBlank()) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
            }
        )
        // stackFromEnd anchors the list at the bottom, so a short notebook sits next to the input
        // like a chat.
        val lm = LinearLayoutManager(this).apply { stackFromEnd = true }
        notes.layoutManager = lm
        notes.adapter = adapter

        sendBtn.setOnClickListener { submitInput() }
        setupSlashHints()

        // The first render happens after the purge above and before any autorun note is added.
        renderAll()

        // Autorun: comando pendiente recibido en el intent.
        if (savedInstanceState == null) intent.getStringExtra(EXTRA_AUTORUN)?.takeIf { it.isNotBlank() }?.let { auto ->
            val line = if (auto.startsWith("/")) auto else "/$auto"
            // Runs only on a fresh start, not when the activity is recreated with saved state, so
            // the command is not repeated after rotation; the text is echoed as a USER note with
            // "/" added when missing, e.g. "help" becomes "/help", and then run without the slash.
            val note = SelfChatStore.newNote(line, SelfChatStore.Note.Kind.USER)
            SelfChatStore.append(this, circleId, note)
            renderAll()
            executeSlash(line.substring(1))
        }

    }

    private fun submitInput() {
        // Blank or whitespace-only input is ignored; clearing the field also makes the hint
        // watcher empty and hide the hint list.
        val text = input.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        input.setText("")

        // The user's line is stored and rendered first, so a command's reply, appended later,
        // always lands below it.
        val note = SelfChatStore.newNote(text, SelfChatStore.Note.Kind.USER)
        SelfChatStore.append(this, circleId, note)
        renderAll()
        // Una línea que empieza por "/" es un comando.
        if (text.startsWith("/")) executeSlash(text.substring(1))
    }

    /** Lista de comandos sobre la caja de texto mientras se escribe "/…" (sin espacio aún). */
    private fun setupSlashHints() {
        // The hint list is built in code and inserted into the send row's parent at the row's own
        // index, placing it just before the input row.
        val hints = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@SelfChatActivity); visibility = View.GONE }
        val row = sendBtn.parent as View
        (row.parent as ViewGroup).addView(hints, (row.parent as ViewGroup).indexOfChild(row),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Shared by the hint adapter and the text watcher below; the watcher refills it on every
        // edit.
        val items = mutableListOf<com.pelrolin.cerca.assistant.SlashCommandModule>()
        hints.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = items.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(ItemSlashHintBinding.inflate(layoutInflater, parent, false).root) {}
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
                val m = items[position]
                val b = ItemSlashHintBinding.bind(h.itemView)
                b.icon.text = m.icon; b.trigger.text = "/${m.trigger}"; b.summary.text = m.summary; b.usage.text = m.usage
                // Tapping a hint fills "/trigger " with a trailing space and moves the cursor to
                // the end; that space makes the watcher hide the list again.
                h.itemView.setOnClickListener { input.setText("/${m.trigger} "); input.setSelection(input.length()) }
            }
        }
        input.doAfterTextChanged { e ->
            val t = e?.toString().orEmpty()
            items.clear()
            // Hints appear only while the text starts with "/" and has no space yet: "/he" asks
            // the registry for matches of "he", while "/help x" or "hello" leave the list empty
            // and hidden.
            if (t.startsWith("/") && ' ' !in t) items.addAll(SlashCommandRegistry.matching(t.substring(1)))
            hints.adapter?.notifyDataSetChanged()
            hints.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** Ejecuta un comando del registry local: `rest` es la línea sin el `/` inicial. */
    private fun executeSlash(rest: String) {
        // Only the first space separates command from arguments: "help" gives cmd "help" and args
        // "", and "gas madrid centro" gives cmd "gas" and args "madrid centro".
        val firstSpace = rest.indexOf(' ')
        val cmd = if (firstSpace < 0) rest else rest.substring(0, firstSpace)
        val args = if (firstSpace < 0) "" else rest.substring(firstSpace + 1)

        val module = SlashCommandRegistry.get(cmd)
        // An unknown command gets an ERROR note and never starts a coroutine.
        if (module == null) {
            appendAssistant("Comando desconocido: /$cmd. Escribe /help para ver la lista.",
                error = true)
            return
        }
        // Runs in the lifecycle scope, so a command still running when the activity is destroyed
        // is cancelled. Any other thrown Exception becomes an ERROR note instead of a crash.
        lifecycleScope.launch {
            // The CancellationException catch must come before the Exception catch, because
            // CancellationException is itself an Exception and would otherwise be shown as an
            // error note.
            val result = try {
                module.run(this@SelfChatActivity, circleId, args)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CommandResult.Error(e.message ?: "error")
            }
            // Each branch except Form appends to the store and re-renders; Form only opens a
            // dialog, and nothing is stored until that form is submitted.
            when (result) {
                is CommandResult.Text ->
                    appendAssistant(result.text, error = false)
                is CommandResult.Error ->
                    appendAssistant(result.message, error = true)
                is CommandResult.Cards ->
                    // Header + una nota por tarjeta, con su imagen
                    // (cargada async con RemoteImageLoader).
                    appendCards(result.header, result.cards)
                is CommandResult.Form ->
                    // Comando incompleto. Abre un formulario in-app con
                    // campos tipados; al enviar se sustituye el comando
                    // completo y se ejecuta.
                    showFormDialog(result)
            }
        }
    }

    /** Decodifica un tap_url y devuelve (lat, lon) si apunta a una
     *  gasolinera navegable (geo: URI o cerca://navigate con extras). */
    private fun fuelDestination(url: String): Pair<Double, Double>? {
        // Recognises two URL shapes and returns null for anything else, including coordinates that
        // do not parse as numbers.
        val u = Uri.parse(url)
        if (u.scheme == "cerca" && u.host == "navigate") {
            val lat = u.getQueryParameter("lat")?.toDoubleOrNull() ?: return null
            val lon = u.getQueryParameter("lon")?.toDoubleOrNull() ?: return null
            return Pair(lat, lon)
        }
        // The query is cut from the raw string after the first "?" rather than read through Uri,
        // and the q value is then URL-decoded; a URL with no "?" or no q parameter returns null.
        if (u.scheme == "geo") {
            // geo:0,0?q=lat,lon(...): el destino viaja en el query param `q`.
            val q = url.substringAfter('?', "")
                .split('&')
                .firstOrNull { it.startsWith("q=") }
                ?.removePrefix("q=")
                ?.let { android.net.Uri.decode(it) }
                ?: return null
            // Worked case: q decoded to "40.4,-3.7(Station)" is cut at "(" to "40.4,-3.7", split
            // into two parts and parsed; any count other than two numeric parts gives null.
            val coords = q.substringBefore('(').split(',')  // "float,float"
            if (coords.size != 2) return null
            val lat = coords[0].toDoubleOrNull() ?: return null
            val lon = coords[1].toDoubleOrNull() ?: return null
            return Pair(lat, lon)
        }
        return null
    }

    /** Navega a la gasolinera con la app que el usuario usa más,
     *  comparando 30 días de tiempo en primer plano. */
    private fun openFuelNavigation(lat: Double, lon: Double) {
        // Without usage access the user is told how to grant it, and can still pick an app by
        // hand.
        if (!hasUsageAccess()) {
            explainUsageAccess(lat, lon)
            return
        }
        val wazeMs = usageMs("com.waze")
        val mapsMs = usageMs("com.google.android.apps.maps")
        // Waze wins only with strictly more foreground time, so a tie, including both at zero,
        // goes to Google Maps; if the chosen app is not installed, the manual picker opens.
        val opened = if (wazeMs > mapsMs) launchWaze(lat, lon) else launchMaps(lat, lon)
        if (!opened) chooseNavigator(lat, lon)
    }

    private fun hasUsageAccess(): Boolean {
        // Usage access is an app-op rather than a runtime permission, so it is checked through
        // AppOpsManager for this app's uid and package.
        val appOps = getSystemService(AppOpsManager::class.java)
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            packageName,
        ) == AppOpsManager.MODE_ALLOWED
    }

    private fun usageMs(packageName: String): Long {
        val end = System.currentTimeMillis()
        // 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
        val begin = end - 30L * 24L * 60L * 60L * 1000L
        val manager = getSystemService(android.app.usage.UsageStatsManager::class.java)
        // The daily buckets returned for the window are filtered to the one package and their
        // foreground times summed; with no matching bucket the result is 0.
        return manager.queryUsageStats(android.app.usage.UsageStatsManager.INTERVAL_DAILY, begin, end)
            .filter { it.packageName == packageName }
            .sumOf { it.totalTimeInForeground }
    }

    private fun explainUsageAccess(lat: Double, lon: Double) {
        // Opening settings does not retry navigation, so the user must tap the card again after
        // returning; "Elegir ahora" goes straight to the manual picker.
        AlertDialog.Builder(this)
            .setTitle("Elegir tu navegador habitual")
            .setMessage(
                "Android no muestra este permiso como una ventana normal. " +
                    "Ahora abriré Ajustes > Acceso al uso: activa Cerca allí y vuelve a tocar la gasolinera. " +
                    "Así podrá comparar solo Waze y Google Maps durante los últimos 30 días. El dato no sale del móvil.",
            )
            .setPositiveButton("Abrir ajustes") { _, _ ->
                startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            }
            .setNeutralButton("Elegir ahora") { _, _ -> chooseNavigator(lat, lon) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun chooseNavigator(lat: Double, lon: Double) {
        AlertDialog.Builder(this)
            .setTitle("Navegar a la gasolinera")
            .setItems(arrayOf("Waze", "Google Maps", "Otra app de mapas")) { _, option ->
                val opened = when (option) {
                    0 -> launchWaze(lat, lon)
                    1 -> launchMaps(lat, lon)
                    else -> {
                        launchOtherNavigation(lat, lon); true
                    }
                }
                // A failed Waze or Maps launch has already shown a not-installed toast, and the
                // picker reopens so another choice can be made; the third option always counts as
                // handled.
                if (!opened && option in 0..1) {
                    chooseNavigator(lat, lon)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Both launchers pin the intent to a single package, so resolution fails instead of falling
     * back to another app when that package is absent.
     */
    private fun launchWaze(lat: Double, lon: Double): Boolean =
        launchNavigationIntent(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("waze://?ll=$lat,$lon&navigate=yes"),
            ).setPackage("com.waze"),
        )

    private fun launchMaps(lat: Double, lon: Double): Boolean =
        launchNavigationIntent(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=$lat,$lon&mode=d"),
            ).setPackage("com.google.android.apps.maps"),
        )

    /**
     * An unpinned geo URI offered through a chooser; if no app resolves it, only a toast is shown.
     */
    private fun launchOtherNavigation(lat: Double, lon: Double) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$lat,$lon"))
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(intent, "Navegar con"))
        } else {
            Toast.makeText(this, "No hay una app de mapas instalada", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchNavigationIntent(intent: Intent): Boolean {
        // Resolving first avoids starting an intent that no activity can handle, and returning
        // false lets callers fall back to the picker.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "Esta app no está instalada", Toast.LENGTH_SHORT).show()
            return false
        }
        // The toast name comes from the package: com.waze reads as Waze, and every other package,
        // here only Google Maps, reads as Google Maps.
        val name = if (intent.`package` == "com.waze") "Waze" else "Google Maps"
        Toast.makeText(this, "Abriendo $name…", Toast.LENGTH_SHORT).show()
        startActivity(intent)
        return true
    }

    /**
     * Abre un AlertDialog con los campos del FormField declarado por el
     * comando. Recoge los valores al enviar y sustituye `${id}` (y el
     * sufijo opcional) en `submitCommand` antes de re-entrar a executeSlash.
     */
    private fun showFormDialog(form: CommandResult.Form) {
        // Fields are stacked vertically in code; each field registers a gatherer under its id, so
        // values are read only when the positive button is pressed.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        val gatherers = mutableMapOf<String, () -> String>()
        for (field in form.fields) {
            val til = TextInputLayout(this).apply {
                hint = field.label
                if (field.hint != null) placeholderText = field.hint
                boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            }
            when (field.kind) {
                FormField.Kind.SELECT -> {
                    // Las opciones se eligen en un diálogo aparte.
                    val options = field.options
                    // Starting value: the default if it is one of the options, else the first
                    // option, else an empty string when there are no options.
                    var current = options.firstOrNull { it == field.default }
                        ?: options.firstOrNull()
                        ?: ""
                    // The "  ▾" suffix is for display only; the gatherer returns current without
                    // it.
                    val tv = TextInputEditText(this).apply {
                        setText("$current  ▾")
                        // Solo lectura: sin foco ni entrada por teclado.
                        inputType = android.text.InputType.TYPE_NULL
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isClickable = true
                        isLongClickable = false
                        keyListener = null
                    }
                    // current is captured by both this handler and the gatherer, so the choice
                    // made in the sub-dialog is the value that gets submitted.
                    tv.setOnClickListener {
                        AlertDialog.Builder(this)
                            .setTitle(field.label)
                            .setItems(options.toTypedArray()) { _, idx ->
                                current = options[idx]
                                tv.setText("$current  ▾")
                            }
                            .show()
                    }
                    til.addView(tv)
                    gatherers[field.id] = { current }
                }
                else -> {
                    val et = TextInputEditText(this).apply {
                        setText(field.default)
                        // NUMBER fields accept decimals; every other non-select kind gets plain
                        // text input.
                        inputType = if (field.kind == FormField.Kind.NUMBER)
                            android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                        else
                            android.text.InputType.TYPE_CLASS_TEXT
                    }
                    til.addView(et)
                    // Text values are trimmed when gathered, not while typing.
                    gatherers[field.id] = { et.text?.toString()?.trim().orEmpty() }
                }
            }
            container.addView(til, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) })
        }
        AlertDialog.Builder(this)
            .setTitle(form.title)
            .setView(container)
            .setPositiveButton(form.submitLabel) { _, _ ->
                val values = gatherers.mapValues { it.value() }
                // Each "${id}" placeholder is replaced literally by its value; e.g. "/cmd
                // ${type}${max_price_suffix}" with type "95" and max_price "1.6" becomes "/cmd 95
                // max=1.6", and with a blank max_price it becomes "/cmd 95".
                var finalCmd = form.submitCommand
                for ((k, v) in values) {
                    finalCmd = finalCmd.replace("\${$k}", v)
                }
                // Limpiar placeholders opcionales no rellenados (ej:
                // max_price vacío → no aparecer la cadena literal en el cmd).
                val maxPrice = values["max_price"].orEmpty()
                // The suffix placeholder is always replaced, with an empty string when max_price
                // is absent or blank.
                val suffix = if (maxPrice.isNotBlank()) " max=$maxPrice" else ""
                finalCmd = finalCmd.replace("\${max_price_suffix}", suffix)
                // Only a result beginning with "/" is stored and run; otherwise the submission has
                // no effect.
                if (finalCmd.startsWith("/")) {
                    // El form sustituye el comando del usuario; lo dejamos en
                    // el cuaderno como si lo hubiera tecleado él (transparencia)
                    // y disparamos el flujo normal.
                    SelfChatStore.append(this, circleId,
                        SelfChatStore.newNote(finalCmd, SelfChatStore.Note.Kind.USER))
                    renderAll()
                    executeSlash(finalCmd.substring(1))
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Truncates toward zero; at density 2.75, dp(24) is 66 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun appendCards(header: String, cards: List<Card>) {
        // The header is written first, then one ASSISTANT note per card carrying its photo and tap
        // URLs, all before a single re-render.
        val h = SelfChatStore.newNote(header, SelfChatStore.Note.Kind.ASSISTANT)
        SelfChatStore.append(this, circleId, h)
        for (c in cards) {
            val n = SelfChatStore.newNote(
                c.text,
                SelfChatStore.Note.Kind.ASSISTANT,
                c.photoUrl,
                c.tapUrl,
            )
            SelfChatStore.append(this, circleId, n)
        }
        renderAll()
    }

    private fun appendAssistant(text: String, error: Boolean) {
        // The flag only selects the note kind; the adapter then draws ERROR notes in red.
        val kind = if (error) SelfChatStore.Note.Kind.ERROR
                   else SelfChatStore.Note.Kind.ASSISTANT
        val note = SelfChatStore.newNote(text, kind)
        SelfChatStore.append(this, circleId, note)
        renderAll()
    }

    private fun renderAll() {
        // Every change reloads the full list from the store instead of patching the adapter, then
        // scrolls to the newest note; an empty list skips the scroll.
        val list = SelfChatStore.load(this, circleId)
        adapter.submit(list)
        if (list.isNotEmpty()) notes.scrollToPosition(list.size - 1)
    }

    private fun showNoteActions(note: SelfChatStore.Note) {
        // The note here is the snapshot from the last render, so labels and toasts reflect its
        // state before any toggle.
        val pinLabel = if (note.pinned) "📌 Desfijar" else "📌 Fijar"
        val items = arrayOf("📋 Copiar", pinLabel, "🗑 Borrar")
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("nota", note.text))
                        Toast.makeText(this, "Copiado al portapapeles", Toast.LENGTH_SHORT).show()
                    }
                    1 -> {
                        SelfChatStore.setPinned(this, circleId, note.id, !note.pinned)
                        // The message reads the old pinned value: a note that was pinned has just
                        // been unpinned, hence the unpin text.
                        Toast.makeText(
                            this,
                            if (note.pinned) "Nota desfijada — se borrará mañana si es de bot"
                            else "Nota fijada — sobrevive a la limpieza diaria",
                            Toast.LENGTH_SHORT,
                        ).show()
                        renderAll()
                    }
                    2 -> {
                        // Deletion is by note id and takes effect at once without confirmation,
                        // unlike clearing the whole circle.
                        SelfChatStore.delete(this, circleId, note.id)
                        renderAll()
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun confirmClearAll() {
        // Every note of this circle is removed only after confirmation, and then the now-empty
        // list is rendered.
        AlertDialog.Builder(this)
            .setTitle("Vaciar bloc personal")
            .setMessage("Se borran TODAS las notas y respuestas de este círculo. No se puede deshacer.")
            .setPositiveButton("Vaciar") { _, _ ->
                SelfChatStore.clear(this, circleId)
                renderAll()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Adapter del cuaderno — una fila por nota. */
    private class NoteAdapter(
        private val scope: LifecycleCoroutineScope,
        private val onLongPress: (SelfChatStore.Note) -> Unit,
        private val onTap: (SelfChatStore.Note) -> Unit,
    ) :
        RecyclerView.Adapter<NoteAdapter.VH>() {
        /**
         * A copy replaced wholesale by submit; nothing else in the adapter changes it.
         */
        private val items = mutableListOf<SelfChatStore.Note>()
        /**
         * 24-hour time in the device's default locale; the date is never shown.
         */
        private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

        fun submit(list: List<SelfChatStore.Note>) {
            items.clear()
            items.addAll(list)
            // A whole-list refresh that matches renderAll's reload-everything approach and rebinds
            // every visible row.
            notifyDataSetChanged()
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Views are looked up once per inflated row and reused on every rebind.
             */
            val bubble: LinearLayout = v.findViewById(R.id.bubble)
            val photo: ImageView = v.findViewById(R.id.photo)
            val text: TextView = v.findViewById(R.id.text)
            val time: TextView = v.findViewById(R.id.time)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_self_note, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val note = items[position]
            val ctx = holder.itemView.context
            // Gas-station cards are recognised only by tap URL prefix, the same two schemes
            // fuelDestination understands.
            val isGasStation = note.tapUrl?.let {
                it.startsWith("cerca://navigate") || it.startsWith("geo:")
            } == true

            holder.text.text =
                if (isGasStation) styledGasStation(note.text) else note.text

            val base = timeFmt.format(java.util.Date(note.timestampMs))
            // Pinned notes get a pin before the time, e.g. "📌 09:05".
            holder.time.text = if (note.pinned) "📌 $base" else base

            // These casts require the bubble and time views to be direct children of a FrameLayout
            // in item_self_note.
            val bubbleLp = holder.bubble.layoutParams as FrameLayout.LayoutParams
            val timeLp = holder.time.layoutParams as FrameLayout.LayoutParams
            // Visual properties are set on each bind because recycled rows would otherwise keep
            // the previous note's colours and gravity; USER bubbles align to the end, ASSISTANT
            // and ERROR to the start.
            when (note.kind) {
                SelfChatStore.Note.Kind.USER -> {
                    holder.text.setBackgroundResource(R.drawable.bubble_self_user)
                    holder.text.setTextColor(Color.WHITE)
                    holder.text.setLinkTextColor(0xFFB4F0B4.toInt())
                    bubbleLp.gravity = Gravity.END
                    timeLp.gravity = Gravity.BOTTOM or Gravity.END
                    holder.time.setPadding(0, 0, dp(ctx, 8), dp(ctx, 2))
                }
                SelfChatStore.Note.Kind.ASSISTANT -> {
                    holder.text.setBackgroundResource(R.drawable.bubble_self_assistant)
                    holder.text.setTextColor(0xFF111111.toInt())
                    holder.text.setLinkTextColor(0xFF1976D2.toInt())
                    bubbleLp.gravity = Gravity.START
                    timeLp.gravity = Gravity.BOTTOM or Gravity.START
                    holder.time.setPadding(dp(ctx, 8), 0, 0, dp(ctx, 2))
                }
                SelfChatStore.Note.Kind.ERROR -> {
                    holder.text.setBackgroundResource(R.drawable.bubble_self_assistant)
                    holder.text.setTextColor(0xFFB71C1C.toInt())
                    bubbleLp.gravity = Gravity.START
                    timeLp.gravity = Gravity.BOTTOM or Gravity.START
                }
            }
            // Las tarjetas de gasolinera llevan fondo, color, relleno y
            // elevación propios.
            if (isGasStation) {
                // Applied after the kind branch, so gas styling overrides the kind's background
                // and text colour.
                holder.text.setBackgroundResource(R.drawable.bubble_self_gas)
                holder.text.setTextColor(0xFF163A24.toInt())
                holder.text.setPadding(dp(ctx, 18), dp(ctx, 16),
                    dp(ctx, 18), dp(ctx, 14))
                holder.text.elevation = dp(ctx, 2).toFloat()
            } else {
                // Default padding and zero elevation undo any gas styling left over from an
                // earlier bind of this row.
                holder.text.setPadding(dp(ctx, 12), dp(ctx, 8),
                    dp(ctx, 12), dp(ctx, 8))
                holder.text.elevation = 0f
            }
            // Reassigning the modified params makes the gravity changes take effect.
            holder.bubble.layoutParams = bubbleLp
            holder.time.layoutParams = timeLp

            // Foto — carga lazy con RemoteImageLoader. El holder podría
            // rebindearse mientras hay una request en vuelo; comparamos
            // la URL para no pisar la imagen de otra fila.
            if (!note.photoUrl.isNullOrBlank()) {
                holder.photo.visibility = View.VISIBLE
                holder.photo.tag = note.photoUrl
                // A cached bitmap is set at once; otherwise the view is cleared and tinted as a
                // placeholder until the load in the activity's lifecycle scope finishes.
                val cached = RemoteImageLoader.peek(note.photoUrl)
                if (cached != null) {
                    holder.photo.setImageBitmap(cached)
                } else {
                    holder.photo.setImageDrawable(null)
                    holder.photo.setBackgroundColor(0xFFE9EEF5.toInt())
                    scope.launch {
                        // photoUrl is non-null here because the branch checked it is not blank; a
                        // null bitmap leaves the placeholder in place.
                        val bmp = RemoteImageLoader.load(note.photoUrl!!)
                        if (bmp != null && holder.photo.tag == note.photoUrl) {
                            holder.photo.setImageBitmap(bmp)
                        }
                    }
                }
            } else {
                // Rows without a photo hide the image view entirely, so it takes no space.
                holder.photo.visibility = View.GONE
            }
            // Long-press en el texto o en cualquier parte de la fila
            holder.text.setOnLongClickListener { onLongPress(note); true }
            holder.itemView.setOnLongClickListener { onLongPress(note); true }

            // Con tap_url, la fila, el texto y la foto abren el destino.
            holder.itemView.setOnClickListener(
                if (note.tapUrl.isNullOrBlank()) null else View.OnClickListener { onTap(note) },
            )
            // Each listener is set to null when there is no tap URL, so a recycled row never keeps
            // an earlier note's action, and the text is also marked non-clickable then.
            holder.text.setOnClickListener(
                if (note.tapUrl.isNullOrBlank()) null else View.OnClickListener { onTap(note) },
            )
            holder.text.isClickable = !note.tapUrl.isNullOrBlank()
            holder.photo.setOnClickListener(
                if (note.tapUrl.isNullOrBlank()) null else View.OnClickListener { onTap(note) },
            )
        }

        /**
         * Same conversion as the activity's dp, but through the row's context, since the adapter
         * has no activity reference.
         */
        private fun dp(ctx: Context, v: Int): Int =
            (v * ctx.resources.displayMetrics.density).toInt()

        /** Embellece la ficha de gasolinera: la primera línea en negrita
         *  más grande y la línea de acción final en negrita verde, para
         *  que la tarjeta se lea de un vistazo. */
        private fun styledGasStation(text: String): SpannableString {
            val s = SpannableString(text)
            // Example: for "Station A\n1,55 €\n🚗 Go", "Station A" (indices 0 to 9) becomes bold
            // and 1.18 times larger; text with no newline is styled whole.
            val firstNewline = text.indexOf('\n').let { if (it < 0) text.length else it }
            // primera línea destacada
            s.setSpan(StyleSpan(Typeface.BOLD), 0, firstNewline, 0)
            s.setSpan(RelativeSizeSpan(1.18f), 0, firstNewline, 0)
            // línea de acción: desde el último 🚗 hasta el final
            val actionIdx = text.lastIndexOf("🚗")
            // lastIndexOf gives a UTF-16 index, so the span starts at the emoji's first char and
            // runs to the end; with no 🚗, only the first line is styled.
            if (actionIdx >= 0) {
                s.setSpan(StyleSpan(Typeface.BOLD), actionIdx, text.length, 0)
                s.setSpan(
                    ForegroundColorSpan(0xFF08783B.toInt()),
                    actionIdx, text.length, 0,
                )
            }
            return s
        }
    }

    companion object {
        /**
         * Both are read in onCreate: a missing circle id finishes the activity, while the name is
         * optional.
         */
        const val EXTRA_CIRCLE_ID = "self_circle_id"
        const val EXTRA_CIRCLE_NAME = "self_circle_name"

        /** Comando que se ejecuta automáticamente al abrir el cuaderno,
         *  con o sin `/` inicial. Si es null o blanco, no hay autorun. */
        const val EXTRA_AUTORUN = "self_autorun"
    }
}
