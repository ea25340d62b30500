/*
 * Builds the «Más» tab by wiring each settings row to its action: opening another screen, showing
 * a choice dialog, toggling the detection pause, deleting data or logging out. After that it
 * restyles the rows when the look is Calma. onViewCreated attaches every click listener first and
 * calls styleCalmaMore last. In the Calma shell the same TextViews are then moved into grouped
 * cards whose rows forward clicks to them. State is kept in StartPageStore, LookStore,
 * DetectionPauseStore and CercaIdentityStore and read whenever a label is painted. onResume
 * re-reads the pause flag, and the delete and logout work runs under NonCancellable so leaving the
 * tab does not abort it.
 */
package com.pelrolin.cerca.ui

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.family.CercaIdentityStore

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pestaña «Más»: ajustes, cuenta, versión y cierre de sesión. */
class MoreFragment : Fragment(R.layout.fragment_more) {

    /**
     * All listeners are attached to the original TextViews before styleCalmaMore runs at the end,
     * so any later restyling that moves these views keeps their handlers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()

        // Atajo a los mapas de lluvia/viento.
        view.findViewById<TextView>(R.id.more_weather_maps).setOnClickListener {
            startActivity(android.content.Intent(ctx, WeatherMapsActivity::class.java))
        }

        // "Página de inicio": qué pantalla ves al abrir Cerca.
        val startItem = view.findViewById<TextView>(R.id.more_start_page)
        // A local function captured by both dialog callbacks, so the label is repainted after a
        // one-step choice and after the second, radio-station step.
        fun paintStart() { startItem.text = "Página de inicio · ${StartPageStore.label(ctx)}" }
        paintStart()
        // En modo clásico la sección se oculta.
        if (!LookStore.isCalma(ctx)) startItem.visibility = View.GONE
        startItem.setOnClickListener {
            // 1) elige la pantalla de inicio.
            val pages = StartPageStore.PAGES
            // indexOfFirst returns -1 when the stored key matches no entry in PAGES;
            // coerceAtLeast(0) then preselects the first page.
            val cur = pages.indexOfFirst { it.key == StartPageStore.get(ctx) }.coerceAtLeast(0)
            androidx.appcompat.app.AlertDialog.Builder(ctx).setTitle("¿Qué quieres ver al abrir Cerca?")
                .setSingleChoiceItems(pages.map { "${it.label} — ${it.sub}" }.toTypedArray(), cur) { dlg, which ->
                    dlg.dismiss()
                    val p = pages[which]
                    // The radio page is not stored when it is picked. It is saved only when a
                    // station is chosen in the second dialog, so cancelling that dialog keeps the
                    // previous start page.
                    if (p.key == "radio") {
                        // 2) radio: ¿qué emisora? (la "última que sonó" o una guardada).
                        val choices = listOf("La última que sonó") + StartPageStore.radioChoices(ctx)
                        // A blank stored station preselects row 0. Otherwise the station is
                        // matched ignoring case, and a station no longer in the list also falls
                        // back to 0.
                        val curSt = StartPageStore.radioStation(ctx)
                        androidx.appcompat.app.AlertDialog.Builder(ctx).setTitle("¿Qué emisora?")
                            .setSingleChoiceItems(choices.toTypedArray<CharSequence>(),
                                if (curSt.isBlank()) 0 else choices.indexOfFirst { it.equals(curSt, true) }.coerceAtLeast(0)
                            ) { d2, w2 ->
                                d2.dismiss()
                                StartPageStore.set(ctx, "radio")
                                StartPageStore.setRadioStation(ctx, if (w2 == 0) "" else choices[w2])
                                paintStart()
                            }.setNegativeButton("Cancelar", null).show()
                    } else {
                        StartPageStore.set(ctx, p.key); paintStart()
                    }
                }.setNegativeButton("Cancelar", null).show()
        }

        // Alternar el aspecto: Calma (rediseño nuevo) ↔ Clásico. Al cambiar se reinicia la shell.
        val lookItem = view.findViewById<TextView>(R.id.more_look)
        // Read once when the view is created. Both the label and the dialog compare against this
        // snapshot, and any value other than "calma" or "mosaico" is labelled as the map variant.
        val currentLook = LookStore.get(ctx)
        lookItem.text = when (currentLook) {
            "calma" -> "Aspecto: Calma (nuevo) · cambiar a Clásico"
            "mosaico" -> "Aspecto: Clásico · cambiar a Calma"
            else -> "Aspecto: Clásico (mapa) · cambiar a Calma"
        }
        lookItem.setOnClickListener {
            // 3 opciones de aspecto: Calma ▸ Clásico con Resumen (mosaico) ▸ Clásico directo al mapa.
            val opts = arrayOf("Calma (nuevo diseño cálido)", "Aspecto clásico (actual con Resumen)", "Aspecto clásico (directo al mapa)")
            val vals = arrayOf("calma", "mosaico", "classic")
            // An unknown stored value gives -1 from indexOf, which is coerced to 0 and preselects
            // Calma.
            val cur = vals.indexOf(currentLook).coerceAtLeast(0)
            androidx.appcompat.app.AlertDialog.Builder(ctx)
                .setTitle("Aspecto de Cerca")
                .setSingleChoiceItems(opts, cur) { dlg, w ->
                    dlg.dismiss()
                    val newLook = vals[w]
                    // Picking the current look does nothing. A new look is stored before
                    // restartHome, so the restarted screen reads the new value.
                    if (newLook != currentLook) {
                        LookStore.set(ctx, newLook)
                        LookStore.restartHome(requireActivity())
                    }
                }
                .setNegativeButton("Cancelar", null).show()
        }

        view.findViewById<TextView>(R.id.more_family).setOnClickListener {
            startActivity(
                android.content.Intent(ctx, com.pelrolin.cerca.ui.FamilyActivity::class.java)
            )
        }
        view.findViewById<TextView>(R.id.more_account).setOnClickListener {
            startActivity(
                android.content.Intent(ctx, com.pelrolin.cerca.ui.AccountActivity::class.java)
            )
        }
        // Pausa global de la detección. No borra datos.
        val pauseItem = view.findViewById<TextView>(R.id.more_pause_detection)
        refreshPauseLabel(pauseItem)
        pauseItem.setOnClickListener {
            // The new state is derived from the store at click time, not from the label, so a
            // pause changed elsewhere is still toggled correctly.
            val nowPaused = !com.pelrolin.cerca.service.DetectionPauseStore.isPaused(ctx)
            com.pelrolin.cerca.service.DetectionPauseStore.setPaused(ctx, nowPaused)
            refreshPauseLabel(pauseItem)
            android.widget.Toast.makeText(ctx,
                if (nowPaused) "Detección pausada. No se guardarán aparcamientos ni rutas."
                else "Detección reanudada.",
                android.widget.Toast.LENGTH_SHORT).show()
        }

        // Comprobar actualización a mano (quita antes el aplazamiento).
        view.findViewById<TextView>(R.id.more_check_update).setOnClickListener {
            com.pelrolin.cerca.update.UpdateChecker.clearSnooze(ctx)
            com.pelrolin.cerca.update.UpdatePrompt.checkAndPrompt(
                requireActivity(), viewLifecycleOwner, true
            )
        }
        view.findViewById<TextView>(R.id.more_changelog).setOnClickListener {
            startActivity(android.content.Intent(ctx, com.pelrolin.cerca.ui.ChangelogActivity::class.java))
        }

        // Balance de la semana (pantalla aparte).
        view.findViewById<TextView>(R.id.more_weekly_reports).setOnClickListener {
            startActivity(android.content.Intent(ctx, com.pelrolin.cerca.ui.WeeklyReportsActivity::class.java))
        }
        view.findViewById<TextView>(R.id.more_fit_profile).setOnClickListener {
            startActivity(android.content.Intent(ctx, com.pelrolin.cerca.ui.FitProfileActivity::class.java))
        }

        view.findViewById<TextView>(R.id.more_delete_all).setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(ctx)
                .setTitle(R.string.action_delete_all)
                .setMessage(R.string.action_delete_all_confirm)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    val repo = ParkingRepository.get(ctx)
                    // This runs in the view's lifecycle scope, but the deletion itself is not
                    // cancelled when leaving the tab. Parkings are deleted before routes.
                    viewLifecycleOwner.lifecycleScope.launch {
                        withContext(NonCancellable) {
                            repo.deleteAllParkings()
                            // También borra las rutas.
                            repo.deleteAllRoutes()
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        view.findViewById<TextView>(R.id.more_logout).setOnClickListener {
            confirmLogout()
        }

        // styleCalmaGroups looks up this view before it clears the list and re-adds it below the
        // cards.
        view.findViewById<TextView>(R.id.more_version).text = "Cerca v2.51"

        // Deja la pestaña Más con el lenguaje visual nuevo.
        if (com.pelrolin.cerca.ui.LookStore.isCalma(ctx)) styleCalmaMore(view)
    }

    /** Texto de un item del grupo o null si está oculto. */
    private fun visibleTextById(container: LinearLayout, id: Int): TextView? =
        container.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }

    /**
     * Ajustes del estilo Cerca: bloques por categoría (TU CUENTA, CERCA, HERRAMIENTAS,
     * LA APP) con iconos. Reorganiza los TextViews EXISTENTES (IDs intactos → los
     * handlers siguen funcionando) en tarjetas.
     */
    private fun styleCalmaGroups(root: View) {
        val ctx = root.context
        val k = CalmaTheme

        root.setBackgroundColor(k.bg)
        // The first child of root must be the LinearLayout that holds the items. Otherwise only
        // the background changes and nothing is regrouped.
        val container = (root as? ViewGroup)?.getChildAt(0) as? LinearLayout ?: return

        // Agrupa los items EXISTENTES en secciones + su icono.
        val groups = listOf(
            "Tu cuenta" to listOf(
                R.id.more_account to R.drawable.ms_person,
                R.id.more_family to R.drawable.ms_group),
            "Cerca" to listOf(
                R.id.more_start_page to R.drawable.ms_home,
                R.id.more_look to R.drawable.ms_tune,
                R.id.more_pause_detection to R.drawable.ms_pause,
                R.id.more_fit_profile to R.drawable.ms_settings,
                R.id.more_weekly_reports to R.drawable.ms_calendar_month),
            "Herramientas" to listOf(
                R.id.more_weather_maps to R.drawable.ms_radar),
            "La app" to listOf(
                R.id.more_check_update to R.drawable.ms_info,
                R.id.more_changelog to R.drawable.ms_history),
            "" to listOf(                               // sin cabecera: destructivas + salir al final
                R.id.more_delete_all to R.drawable.ms_delete,
                R.id.more_logout to R.drawable.ms_logout)
        ).map { (h, items) -> h to items.mapNotNull { (id, ic) -> visibleTextById(container, id)?.let { it to ic } } }

        // The groups and the version view are both resolved before removeAllViews. After it,
        // findViewById on the container could no longer reach them.
        val version = container.findViewById<TextView?>(R.id.more_version)
        // Every child is detached, including any view not listed in groups. Only the listed
        // visible items and the version are added back.
        container.removeAllViews()
        container.setPadding(k.dp(ctx, 16), k.dp(ctx, 4), k.dp(ctx, 16), k.dp(ctx, 28))

        for ((header, items) in groups) {
            if (items.isEmpty()) continue
            // The last group has an empty header, so it gets an 18dp spacer instead of an overline
            // title, which sets the destructive rows apart.
            if (header.isNotEmpty()) {
                val ov = k.overline(ctx, header)
                ov.setPadding(k.dp(ctx, 6), k.dp(ctx, 14), 0, k.dp(ctx, 8))
                container.addView(ov)
            } else container.addView(View(ctx),
                LinearLayout.LayoutParams(1, k.dp(ctx, 18)))

            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = k.card(ctx, 22f)     // borde sutil + radio generoso
                k.elevate(this, 1.5f)
                // Clips the rows' ripples and backgrounds to the card's rounded corners.
                clipToOutline = true
            }
            // For each item the TextView is detached from its old parent and restyled as the label
            // of a new row. Danger rows are logout and delete-all. The look row's text is replaced
            // with a short form in which both "mosaico" and "classic" read as Clásico.
            items.forEachIndexed { i, (tv, icon) ->
                val danger = tv.id == R.id.more_logout || tv.id == R.id.more_delete_all
                // Deja el TextView "original" despojado de su drawable y estilo (para la lógica):
                (tv.parent as? ViewGroup)?.removeView(tv)
                // The icon now lives in the bubble, so the original compound drawable and
                // background are cleared to avoid drawing it twice.
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                tv.background = null
                tv.setPadding(0, 0, 0, 0)
                tv.typeface = k.sans(ctx, 600)
                tv.textSize = 15f
                tv.setTextColor(if (danger) k.coral else k.fg)
                tv.gravity = Gravity.CENTER_VERTICAL
                // El texto dependiente de estado se re-pinta:
                if (tv.id == R.id.more_look) tv.text =
                    "Aspecto · ${if (com.pelrolin.cerca.ui.LookStore.get(ctx) == "calma") "Calma" else "Clásico"}"

                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(k.dp(ctx, 14), k.dp(ctx, 10), k.dp(ctx, 14), k.dp(ctx, 10))
                    minimumHeight = k.dp(ctx, 60)
                    isClickable = true
                    // A translucent ripple with no mask drawn over the card colour, so the row
                    // looks like the card until it is pressed.
                    background = RippleDrawable(
                        ColorStateList.valueOf(0x14004B59), null,
                        ColorDrawable(k.card))
                    // performClick invokes the OnClickListener set in onViewCreated even though
                    // the TextView is made non-clickable further down.
                    setOnClickListener { tv.performClick() }  // conserva todos los handlers
                }
                val bubble = FrameLayout(ctx).apply {
                    // Danger rows get their own fixed bubble fill and a coral icon. The other rows
                    // use the accent fill with a primary-coloured icon.
                    background = k.oval(if (danger) 0x1FF57050 else k.accent)
                    addView(k.icon(ctx, icon, if (danger) k.coral else k.primary, 20),
                        FrameLayout.LayoutParams(k.dp(ctx, 20), k.dp(ctx, 20), Gravity.CENTER))
                }
                row.addView(bubble, LinearLayout.LayoutParams(k.dp(ctx, 38), k.dp(ctx, 38)).apply {
                    rightMargin = k.dp(ctx, 14)
                })
                // setOnClickListener had made the TextView clickable. Turning that off lets
                // touches on the text reach the row, which shows the ripple and forwards the
                // click.
                tv.isClickable = false              // el clic lo lleva la fila
                row.addView(tv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Only non-danger rows get the trailing chevron.
                if (!danger) row.addView(k.icon(ctx, R.drawable.ms_chevron_right, k.mutedFg, 20))

                // A 1px divider goes before every row except the first. Its 66dp left margin
                // equals 14 padding + 38 bubble + 14 margin, so it starts where the text does.
                if (i > 0) card.addView(View(ctx).apply { setBackgroundColor(k.muted) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                        leftMargin = k.dp(ctx, 66) })   // separador indentado tras el icono
                card.addView(row)
            }
            container.addView(card)
        }

        // Added last, centred under the cards, and only if the layout had the version view.
        version?.apply {
            typeface = k.mono(ctx, false)
            setTextColor(k.mutedFg)
            textSize = 12f
            gravity = Gravity.CENTER
            container.addView(this, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = k.dp(ctx, 18) })
        }
    }

    /** Aplica el estilo Calma a la lista de opciones. */
    private fun styleCalmaMore(root: View) {
        val ctx = root.context
        // En la shell Calma: tarjetas agrupadas con iconos.
        if ((activity as? com.pelrolin.cerca.ui.HomeActivity)?.isCalmaShell() == true) {
            styleCalmaGroups(root); return
        }
        root.setBackgroundColor(CalmaTheme.bg)
        val list = (root as? ViewGroup)?.getChildAt(0) as? ViewGroup ?: return
        list.setPadding(
            com.pelrolin.cerca.ui.CalmaTheme.dp(ctx, 14),
            com.pelrolin.cerca.ui.CalmaTheme.dp(ctx, 8),
            com.pelrolin.cerca.ui.CalmaTheme.dp(ctx, 14),
            com.pelrolin.cerca.ui.CalmaTheme.dp(ctx, 24)
        )
        // Each item TextView except the version gets a rounded card background and 4dp vertical
        // margins. Any child that is not a TextView is hidden, and the version is left as it is.
        for (i in 0 until list.childCount) {
            val child = list.getChildAt(i)
            if (child is android.widget.TextView && child.id != R.id.more_version) {
                child.background = com.pelrolin.cerca.ui.CalmaTheme.rounded(
                    ctx, com.pelrolin.cerca.ui.CalmaTheme.card, 18f,
                    com.pelrolin.cerca.ui.CalmaTheme.border)
                (child.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.let { lp ->
                    lp.topMargin = com.pelrolin.cerca.ui.CalmaTheme.dp(ctx, 4)
                    lp.bottomMargin = com.pelrolin.cerca.ui.CalmaTheme.dp(ctx, 4)
                    // The params are reassigned so the margin change is applied on the next layout
                    // pass.
                    child.layoutParams = lp
                }
                // The destructive rows get coral text and icon tint, and all other items use the
                // primary colour for their icons.
                if (child.id == R.id.more_logout || child.id == R.id.more_delete_all) {
                    child.setTextColor(com.pelrolin.cerca.ui.CalmaTheme.coral)
                    androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(
                        child, android.content.res.ColorStateList.valueOf(
                            com.pelrolin.cerca.ui.CalmaTheme.coral))
                } else {
                    child.setTextColor(com.pelrolin.cerca.ui.CalmaTheme.fg)
                    androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(
                        child, android.content.res.ColorStateList.valueOf(
                            com.pelrolin.cerca.ui.CalmaTheme.primary))
                }
            } else if (child !is android.widget.TextView) {
                // separadores / vistas que no son items: se ocultan
                child.visibility = View.GONE
            }
        }
    }

    /**
     * view can be null here, so the lookup is null-safe.
     */
    override fun onResume() {
        super.onResume()
        // Al volver, refresca "Pausar/Reanudar detección" por si se cambió fuera.
        view?.findViewById<TextView>(R.id.more_pause_detection)?.let { tv ->
            refreshPauseLabel(tv)
        }
    }

    /**
     * Reads the store on each call, so it serves the initial paint, the toggle and onResume alike.
     */
    private fun refreshPauseLabel(tv: TextView) {
        tv.text = if (com.pelrolin.cerca.service.DetectionPauseStore.isPaused(requireContext()))
            "Reanudar detección" else "Pausar detección"
    }

    private fun confirmLogout() {
        val ctx = requireContext()
        val identity = com.pelrolin.cerca.family.CercaIdentityStore.identity.value
        // With no identity, or one without credentials, no confirmation is shown and the user goes
        // straight to AuthActivity.
        if (identity == null || !identity.hasCredentials) {
            // Sin sesión con credenciales → a la pantalla de entrada.
            android.widget.Toast.makeText(
                ctx,
                "No hay sesión iniciada. Ve a «Mi cuenta» para registrarte o entrar.",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            startActivity(
                android.content.Intent(ctx,
                    com.pelrolin.cerca.ui.AuthActivity::class.java)
            )
            return
        }
        androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle("Cerrar sesión")
            .setMessage(
                "Se cerrará la sesión en este móvil. Los mensajes locales " +
                "cifrados NO se borran (siguen aquí hasta que desinstales la " +
                "app). Podrás volver a entrar con tu email y contraseña."
            )
            .setPositiveButton("Cerrar sesión") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    withContext(NonCancellable) {
                        // Uses the identity captured before the dialog was shown, so the token
                        // sent is the one that was current when the user tapped logout.
                        val api = com.pelrolin.cerca.family.CercaApi(token = identity.token)
                        api.authLogout()  // el resultado se ignora: la sesión local se cierra igual
                        // The local reset runs after the server call inside the NonCancellable
                        // block. Only that block is shielded, so the toast and navigation after it
                        // run only if the view's scope is still active.
                        CercaIdentityStore.reset(ctx)
                    }
                    android.widget.Toast.makeText(
                        ctx, "Sesión cerrada",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    startActivity(
                        android.content.Intent(ctx,
                            com.pelrolin.cerca.ui.AuthActivity::class.java)
                    )
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
