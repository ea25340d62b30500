/*
 * Shows agenda text for a time range: each chip selection maps to a range keyword, which load
 * passes to AgendaModule.run and then renders as the result text. The week range loads on
 * creation, before any chip is checked.
 */
package com.pelrolin.cerca.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.ChipGroup
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.AgendaModule
import com.pelrolin.cerca.assistant.CommandResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pantalla "Agenda" — muestra la agenda para un rango seleccionable con chips.
 */
class AgendaActivity : AppCompatActivity() {

    private lateinit var result: TextView
    private lateinit var chipGroup: ChipGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agenda)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel)
        toolbar.setNavigationOnClickListener { finish() }

        result = findViewById(R.id.result)
        chipGroup = findViewById(R.id.chip_range)

        // Unchecking every chip gives an empty list, so the previous result stays on screen.
        chipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            val id = checkedIds.firstOrNull() ?: return@setOnCheckedStateChangeListener
            load(argsFor(id))
        }

        load("semana")
    }

    /**
     * Unknown chip ids fall back to the week range, matching the initial load.
     */
    private fun argsFor(chipId: Int): String = when (chipId) {
        R.id.chip_hoy     -> "hoy"
        R.id.chip_manana  -> "mañana"
        R.id.chip_semana  -> "semana"
        R.id.chip_proxima -> "proxima"
        R.id.chip_mes     -> "mes"
        else              -> "semana"
    }

    /**
     * Runs in lifecycleScope, so the coroutine ends with the activity; the loading text shows
     * until the module returns.
     */
    private fun load(args: String): Job = lifecycleScope.launch {
        result.text = "📅 Cargando…"
        // Exceptions become an Error result so failures show as text; result types other than Text
        // and Error render as a dash.
        val cmd = try {
            AgendaModule.run(this@AgendaActivity, "", args)
        } catch (e: Exception) {
            CommandResult.Error(e.message ?: "error")
        }
        result.text = when (cmd) {
            is CommandResult.Text  -> cmd.text
            is CommandResult.Error -> "❌ ${cmd.message}"
            else                   -> "—"
        }
    }
}
