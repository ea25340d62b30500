package com.pelrolin.cerca.ui

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.pelrolin.cerca.R
import com.pelrolin.cerca.databinding.ItemChallengeBinding
import com.pelrolin.cerca.databinding.ItemFitnessRowBinding
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Pasos del círculo: la clasificación de esta semana (lunes a hoy) o el podio de la
 * pasada, con la media diaria de cada uno, y los retos de pasos del círculo.
 * Extras: `circle_id` y, si se conoce, `circle_role` (el administrador borra cualquier reto).
 */
class CircleFitnessActivity : AppCompatActivity() {

    private val es = Locale("es", "ES")
    private val fmt = NumberFormat.getIntegerInstance(es)
    private val day = DateTimeFormatter.ofPattern("d MMM", es)
    private lateinit var circleId: String
    private var role: String? = null
    private var medals: CercaApi.FitnessMedals? = null
    private val ranking = RankingAdapter()
    private lateinit var weekLabel: TextView
    private lateinit var weeks: TabLayout
    private lateinit var challengesBox: LinearLayout
    private lateinit var challengesEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_fitness)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        circleId = intent.getStringExtra("circle_id") ?: return finish()
        role = intent.getStringExtra("circle_role")
        weekLabel = findViewById(R.id.week_label)
        challengesBox = findViewById(R.id.challenges_container)
        challengesEmpty = findViewById(R.id.challenges_empty)
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@CircleFitnessActivity)
            adapter = ranking
        }
        weeks = findViewById(R.id.week_selector)
        weeks.addTab(weeks.newTab().setText("Esta semana"))
        weeks.addTab(weeks.newTab().setText("Semana pasada"))
        weeks.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showWeek()
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        findViewById<ExtendedFloatingActionButton>(R.id.fab_new_challenge).setOnClickListener { newChallenge() }
        load()
    }

    private fun api(): CercaApi? =
        CercaIdentityStore.identity.value?.token?.takeIf { it.isNotBlank() }?.let { CercaApi(token = it) }

    private fun load() {
        val api = api() ?: run { weekLabel.text = "Entra en tu cuenta para ver los pasos del círculo."; return }
        lifecycleScope.launch {
            api.fitnessMedals(circleId)
                .onSuccess { medals = it; showWeek() }
                .onFailure { weekLabel.text = it.message ?: "No se pudo cargar la clasificación" }
            api.fitnessChallenges(circleId).onSuccess { showChallenges(it) }
        }
    }

    private fun showWeek() {
        val m = medals ?: return
        val thisWeek = weeks.selectedTabPosition != 1
        val monday = LocalDate.now().with(DayOfWeek.MONDAY).let { if (thisWeek) it else it.minusWeeks(1) }
        val rows = if (thisWeek) m.week else m.lastPodium
        weekLabel.text = when {
            rows.isEmpty() -> "Nadie ha subido pasos " + if (thisWeek) "esta semana." else "la semana pasada."
            thisWeek -> "Del ${day.format(monday)} a hoy"
            else -> "Podio del ${day.format(monday)} al ${day.format(monday.plusDays(6))}"
        }
        // Days the totals span: Monday to today, or the whole past week.
        ranking.show(rows, if (thisWeek) LocalDate.now().dayOfWeek.value else 7)
    }

    private inner class RankingAdapter : RecyclerView.Adapter<RankingAdapter.VH>() {
        private var rows: List<CercaApi.PodiumEntry> = emptyList()
        private var days = 1
        inner class VH(val b: ItemFitnessRowBinding) : RecyclerView.ViewHolder(b.root)

        fun show(list: List<CercaApi.PodiumEntry>, spanDays: Int) {
            rows = list.sortedBy { it.place }; days = spanDays
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemFitnessRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val r = rows[position]
            holder.b.rank.text = when (r.place) { 1 -> "🥇"; 2 -> "🥈"; 3 -> "🥉"; else -> "${r.place}" }
            holder.b.name.text = r.displayName.trim()
            holder.b.steps.text = fmt.format(r.steps)
            holder.b.breakdown.text = "${fmt.format(r.steps / days)} pasos/día de media"
        }

        override fun getItemCount() = rows.size
    }

    private fun showChallenges(list: List<CercaApi.Challenge>) {
        challengesBox.removeAllViews()
        challengesEmpty.visibility = if (list.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        val me = CercaIdentityStore.identity.value?.deviceId
        for (c in list) {
            val b = ItemChallengeBinding.inflate(layoutInflater, challengesBox, true)
            b.title.text = c.title
            b.meta.text = "Meta: ${fmt.format(c.goalSteps)} pasos · del ${day.format(LocalDate.parse(c.startDate))}" +
                " al ${day.format(LocalDate.parse(c.endDate))}"
            b.winner.text = c.winner?.let { "🏆 Gana $it" } ?: "En juego"
            for (p in c.progress) {
                b.progressContainer.addView(TextView(this).apply { text = "${p.displayName.trim()} · ${fmt.format(p.steps)}" })
                b.progressContainer.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 1000
                    progress = (p.steps * 1000 / c.goalSteps.coerceAtLeast(1)).toInt().coerceAtMost(1000)
                })
            }
            val canDelete = c.createdBy == me || role == "owner"
            b.btnDelete.visibility = if (canDelete) android.view.View.VISIBLE else android.view.View.GONE
            b.btnDelete.setOnClickListener {
                AlertDialog.Builder(this).setMessage("¿Borrar el reto «${c.title}»?")
                    .setPositiveButton("Borrar") { _, _ -> call { it.deleteChallenge(circleId, c.challengeId) } }
                    .setNegativeButton("Cancelar", null).show()
            }
        }
    }

    /** Nuevo reto de una semana desde hoy: título y meta de pasos. */
    private fun newChallenge() {
        val title = EditText(this).apply { hint = "Título (p. ej. Semana activa)" }
        val goal = EditText(this).apply { hint = "Meta de pasos"; inputType = InputType.TYPE_CLASS_NUMBER }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0); addView(title); addView(goal)
        }
        AlertDialog.Builder(this).setTitle("Nuevo reto (7 días)").setView(box)
            .setPositiveButton("Crear") { _, _ ->
                val steps = goal.text.toString().toLongOrNull()
                val name = title.text.toString().trim()
                if (name.isEmpty() || steps == null || steps <= 0) {
                    Toast.makeText(this, "Pon un título y una meta de pasos", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val today = LocalDate.now()
                call { it.createChallenge(circleId, name, steps, today.toString(), today.plusDays(6).toString()) }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /** Runs a challenge change, then reloads the screen or shows the server's message. */
    private fun call(op: suspend (CercaApi) -> Result<Unit>) {
        val api = api() ?: return
        lifecycleScope.launch {
            op(api).onSuccess { load() }
                .onFailure { Toast.makeText(this@CircleFitnessActivity, it.message ?: "Error", Toast.LENGTH_LONG).show() }
        }
    }
}
