/*
 * Shows the members of one circle, identified by the intent extras, as a list. It paints any
 * cached rows at once under a staleness banner. While the screen is resumed it polls every 15
 * seconds, fetching members and latest locations in parallel. It joins them by device id into
 * sorted MemberRow items, saves them to MembersCacheStore, and then fills in missing place names
 * in the background. Taps open a chat (self chat for your own row). Other rows offer arrival watch
 * or ringing, and the settings screen's result can rename the circle or close this screen.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.AvatarLoader
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.MembersCacheStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MembersActivity : AppCompatActivity() {

    /**
     * Assigned only after the identity check in onCreate, from the stored identity token.
     */
    internal lateinit var api: CercaApi
    private lateinit var recycler: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var cacheBanner: TextView
    internal lateinit var adapter: MemberAdapter
    /**
     * At most one poll loop exists: startPolling cancels any previous job before launching, and
     * onPause cancels and clears it.
     */
    private var pollJob: Job? = null
    /**
     * Set after the first successful members fetch; from then on a failed poll leaves the current
     * list on screen instead of showing the offline message.
     */
    private var loadedOnce = false

    internal var circleId: String = ""
    private var circleName: String = ""
    private var circleRole: String = "member"
    private var circleJoinCode: String = ""
    internal var myDeviceId: String = ""

    /**
     * With no result data nothing changes. A true "left" flag closes this screen. A non-blank,
     * different name updates both the field and the toolbar, so later settings launches pass the
     * new name.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val data = res.data ?: return@registerForActivityResult
        if (data.getBooleanExtra("left", false)) {
            finish()
            return@registerForActivityResult
        }
        val newName = data.getStringExtra("circle_name")
        if (!newName.isNullOrBlank() && newName != circleName) {
            circleName = newName
            findViewById<MaterialToolbar>(R.id.toolbar)
                .title = newName
        }
    }

    companion object {
        const val EXTRA_CIRCLE_ID = "circle_id"
        const val EXTRA_CIRCLE_NAME = "circle_name"
        const val EXTRA_CIRCLE_ROLE = "circle_role"
        const val EXTRA_CIRCLE_JOIN_CODE = "circle_join_code"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_members)

        // Without a circle id the activity finishes and returns before any view or adapter setup;
        // the other extras fall back to defaults.
        circleId = intent.getStringExtra(EXTRA_CIRCLE_ID) ?: run { finish(); return }
        circleName = intent.getStringExtra(EXTRA_CIRCLE_NAME) ?: "Círculo"
        circleRole = intent.getStringExtra(EXTRA_CIRCLE_ROLE) ?: "member"
        circleJoinCode = intent.getStringExtra(EXTRA_CIRCLE_JOIN_CODE) ?: ""

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = circleName
        toolbar.subtitle = null
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_circle_settings -> { openSettings(); true }
                R.id.action_circle_fitness -> { openFitness(); true }
                else -> false
            }
        }

        // Calma look: barra, iconos y FAB en la paleta y tipografía de Calma.
        if (LookStore.isCalma(this)) {
            val k = CalmaTheme
            (toolbar.parent as View).setBackgroundColor(k.bg)
            toolbar.setBackgroundColor(k.bg)
            // mutate() gives this drawable its own state so the tint does not spread to other
            // users of the same resource.
            toolbar.navigationIcon =
                getDrawable(R.drawable.ms_chevron_left)?.mutate()?.also { it.setTint(k.fg) }
            toolbar.overflowIcon?.setTint(k.fg)
            toolbar.menu.findItem(R.id.action_circle_fitness)?.let {
                it.icon = getDrawable(R.drawable.ms_emoji_events)?.mutate()?.also { d -> d.setTint(k.fg) }
            }
            toolbar.menu.findItem(R.id.action_circle_settings)?.let {
                it.icon = getDrawable(R.drawable.ms_settings)?.mutate()?.also { d -> d.setTint(k.fg) }
            }
            findViewById<ExtendedFloatingActionButton>(R.id.fab_map)?.apply {
                text = "Ver en el mapa"
                isAllCaps = false
                typeface = k.sans(this@MembersActivity, 700)
                setIconResource(R.drawable.ms_map)
            }
            toolbar.setTitleTextColor(k.fg)
            toolbar.subtitle = "Chat cifrado con cada persona"
            toolbar.setSubtitleTextColor(k.mutedFg)
            // Posted so the toolbar's title and subtitle TextViews exist; the view whose text
            // equals the title gets weight 800, the rest 600.
            toolbar.post {
                for (i in 0 until toolbar.childCount) {
                    (toolbar.getChildAt(i) as? TextView)?.let { tv ->
                        tv.typeface =
                            k.sans(this@MembersActivity, if (tv.text == toolbar.title) 800 else 600)
                    }
                }
            }
        }

        recycler = findViewById(R.id.members)
        recycler.layoutManager = LinearLayoutManager(this)
        emptyView = findViewById(R.id.empty)
        cacheBanner = findViewById(R.id.cache_banner)
        // Loading state stays until cached rows or the first successful poll replace it.
        emptyView.text = "Cargando miembros…"
        emptyView.visibility = View.VISIBLE
        recycler.visibility = View.GONE

        // Shared by two adapter callbacks. Your own row opens SelfChatActivity; any other row
        // opens ChatActivity with that peer's device id, name and pubkey.
        val openChat: (MemberRow) -> Unit = { row ->
            if (row.deviceId == myDeviceId) {
                startActivity(Intent(this, SelfChatActivity::class.java).apply {
                    putExtra("self_circle_id", circleId)
                    putExtra("self_circle_name", circleName)
                })
            } else {
                startActivity(Intent(this, ChatActivity::class.java).apply {
                    putExtra("circle_id", circleId)
                    putExtra("peer_device_id", row.deviceId)
                    putExtra("peer_name", row.name)
                    putExtra("peer_pubkey", row.pubkey)
                })
            }
        }

        // Las acciones por miembro solo se ofrecen para los demás, no para uno mismo.
        adapter = MemberAdapter(
            { myDeviceId },
            openChat,
            openChat,
            { row ->
                if (row.deviceId != myDeviceId) memberActions(row)
            },
        ) { url, into, _ ->
            into.tag = url
            // The tag records which URL the view last asked for; if the view was rebound to
            // another row before loading finished, the late bitmap is dropped.
            lifecycleScope.launch {
                AvatarLoader.load(url)?.let { if (into.tag == url) setRoundBitmap(into, it) }
            }
        }
        recycler.adapter = adapter

        // No stored identity means no token for the API, so the screen closes.
        val identity = CercaIdentityStore.identity.value ?: run { finish(); return }
        myDeviceId = identity.deviceId
        api = CercaApi(token = identity.token)

        findViewById<ExtendedFloatingActionButton>(R.id.fab_map)
            .setOnClickListener { startActivity(Intent(this, HomeActivity::class.java)) }

        // Cached rows show immediately with a banner that polling later hides; an empty cache
        // leaves the loading message in place.
        val cached = MembersCacheStore.load(this, circleId)
        if (cached != null && cached.rows.isNotEmpty()) {
            emptyView.visibility = View.GONE
            recycler.visibility = View.VISIBLE
            adapter.submitList(cached.rows)
            showCacheBanner(cached.timestampMs)
        }
    }

    private fun showCacheBanner(cachedTsMs: Long) {
        // Whole minutes since caching, used by the buckets below. For example, 150 minutes gives
        // "hace 2 h" and 3000 minutes gives "hace 2 d", both by integer division.
        val ageMin = ((System.currentTimeMillis() - cachedTsMs) / 60_000L).toInt()
        val ageStr = when {
            ageMin < 1 -> "hace un momento"
            ageMin < 60 -> "hace $ageMin min"
            ageMin < 1440 -> "hace ${ageMin / 60} h"
            else -> "hace ${ageMin / 1440} d"
        }
        cacheBanner.text = "Datos guardados $ageStr · reintentando…"
        cacheBanner.visibility = View.VISIBLE
    }

    private fun hideCacheBanner() {
        cacheBanner.visibility = View.GONE
    }

    /**
     * Polling runs only between onResume and onPause, and each resume starts with an immediate
     * load.
     */
    override fun onResume() {
        super.onResume()
        startPolling()
    }

    override fun onPause() {
        pollJob?.cancel()
        pollJob = null
        super.onPause()
    }

    private fun openFitness() {
        startActivity(Intent(this, CircleFitnessActivity::class.java).apply {
            putExtra("circle_id", circleId)
            putExtra("circle_role", circleRole)
        })
    }

    private fun openSettings() {
        settingsLauncher.launch(Intent(this, CircleSettingsActivity::class.java).apply {
            putExtra("circle_id", circleId)
            putExtra("circle_name", circleName)
            putExtra("circle_role", circleRole)
            putExtra("circle_join_code", circleJoinCode)
        })
    }

    /** Acciones por-contacto: avisar de que ha llegado, o hacer sonar su móvil. */
    private fun memberActions(row: MemberRow) {
        // Dialog title is the first word of the name, e.g. "Ana María" becomes "Ana". A blank
        // first word falls back to the full name.
        val who = row.name.trim().split(" ").firstOrNull()?.takeIf { it.isNotBlank() } ?: row.name
        AlertDialog.Builder(this)
            .setTitle(who)
            .setItems(arrayOf("Avísame cuando llegue a…", "Hacer sonar su móvil")) { _, w ->
                when (w) {
                    // Item 0 starts the arrival watch; any other index asks for confirmation
                    // before ringing.
                    0 -> ArriveWatchUi.pick(this, api, circleId, row.deviceId, row.name)
                    else -> confirmRing(row)
                }
            }
            .show()
    }

    private fun confirmRing(row: MemberRow) {
        AlertDialog.Builder(this)
            .setTitle("¿Hacer sonar a ${row.name}?")
            .setMessage("Su teléfono sonará aunque esté en silencio.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Hacer sonar") { _, _ ->
                lifecycleScope.launch {
                    // The request outcome comes back as a Result; failures show the error text cut
                    // to 80 characters.
                    api.ringSend(circleId, row.deviceId)
                        .onSuccess {
                            Toast.makeText(this@MembersActivity, "Sonando móvil de ${row.name}…", Toast.LENGTH_SHORT).show()
                        }
                        .onFailure {
                            Toast.makeText(this@MembersActivity, "Error: ${it.message?.take(80)}", Toast.LENGTH_SHORT).show()
                        }
                }
            }
            .show()
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            // The loop ends when cancelled, usually while suspended in delay after onPause.
            while (isActive) {
                loadOnce()
                delay(15_000)
            }
        }
    }

    private suspend fun loadOnce() {
        // coroutineScope runs both requests concurrently and does not return until both finish,
        // even when it exits early after a members failure.
        coroutineScope {
            val membersDef = async { api.circleMembers(circleId) }
            val latestDef = async { api.circleLatestLocations(circleId) }
            val members = membersDef.await().getOrNull() ?: run {
                // The offline message appears only before any success and with an empty list, so
                // cached rows stay visible with their banner.
                if (!loadedOnce && adapter.currentList.isEmpty()) {
                    emptyView.text = "Sin conexión. Reintentando…"
                    emptyView.visibility = View.VISIBLE
                    recycler.visibility = View.GONE
                }
                return@coroutineScope
            }
            // A failed locations request counts as no locations: rows keep null position fields
            // and isMoving false.
            val latest = latestDef.await().getOrNull().orEmpty()
            val locsByDevice = latest.associateBy { it.deviceId }

            loadedOnce = true
            hideCacheBanner()

            // Your own row gets the " (tú)" suffix. If the server sends no avatar for it, the
            // identity's avatar URL is used. Address comes only from what AddressCache.get returns
            // here.
            val rows = members.map { m ->
                val loc = locsByDevice[m.deviceId]
                MemberRow(
                    deviceId = m.deviceId,
                    name = if (m.deviceId == myDeviceId) "${m.displayName} (tú)" else m.displayName,
                    pubkey = m.pubkey,
                    role = m.role,
                    lat = loc?.lat,
                    lng = loc?.lng,
                    batteryPct = loc?.batteryPct,
                    ageSeconds = loc?.ageSeconds,
                    updatedMs = loc?.updatedMs,
                    isMoving = loc?.isMoving ?: false,
                    address = loc?.let { AddressCache.get(it.lat, it.lng) },
                    avatarUrl = m.avatarUrl
                        ?: if (m.deviceId == myDeviceId) CercaIdentityStore.identity.value?.avatarUrl else null,
                    stationarySeconds = loc?.stationarySeconds,
                )
            }.sortedWith(compareBy({ it.deviceId != myDeviceId }, { it.name.lowercase() }))

            if (rows.isEmpty()) {
                emptyView.text = "Aún estás solo en este círculo. Ve a Ajustes del círculo para invitar."
                emptyView.visibility = View.VISIBLE
                recycler.visibility = View.GONE
            } else {
                emptyView.visibility = View.GONE
                recycler.visibility = View.VISIBLE
                adapter.submitList(rows)
            }

            // Saved even when empty, so an empty circle replaces older cached rows.
            MembersCacheStore.save(this@MembersActivity, circleId, rows)

            // Only rows with coordinates but no cached address need lookup; the filter guarantees
            // the non-null lat and lng used below.
            val toResolve = rows.filter { it.lat != null && it.lng != null && it.address == null }
            if (toResolve.isNotEmpty()) {
                // Launched in lifecycleScope rather than the poll job, so lookups continue after
                // onPause. They run one at a time on the IO dispatcher.
                lifecycleScope.launch {
                    toResolve.forEach { row ->
                        val resolved = withContext(Dispatchers.IO) { AddressCache.resolve(row.lat!!, row.lng!!) }
                        if (resolved != null) {
                            // Maps over the adapter's current list, not the rows captured above,
                            // so a newer poll's list is kept and only the matching device id gets
                            // the address.
                            val updated = adapter.currentList.map { r ->
                                if (r.deviceId == row.deviceId) r.copy(address = resolved) else r
                            }
                            adapter.submitList(updated)
                        }
                    }
                }
            }
        }
    }
}

/** Shows the bitmap in the view as a circle and makes the view visible. */
fun setRoundBitmap(view: ImageView, bmp: Bitmap) {
    // isCircular makes the drawable draw the bitmap cropped to a circle.
    val r = RoundedBitmapDrawableFactory.create(view.resources, bmp)
    r.isCircular = true
    view.setImageDrawable(r)
    view.visibility = View.VISIBLE
}
