/*
 * Hosts the parking and route history behind a navigation drawer. A fresh launch without the
 * history extra goes straight to HomeActivity. onCreate wires the drawer, the tabs and a single
 * RecyclerView whose adapter is swapped between parkings and routes, adds swipe-to-delete, and
 * then starts the repository observers, the permission flow, address backfill and a silent update
 * check. The recycler, both adapters and several helpers are internal so the collector and click
 * classes can call them. refreshEmptyState reads the current adapter and the selected tab, so it
 * has to run after any adapter swap or list submission. All coroutines run on lifecycleScope and
 * are cancelled when the activity is destroyed.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.pelrolin.cerca.CercaApplication
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingEntity
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.service.AddressResolver
import com.pelrolin.cerca.service.DetectionPauseStore
import com.pelrolin.cerca.service.DetectionService
import com.pelrolin.cerca.update.UpdateChecker
import com.pelrolin.cerca.update.UpdateInstaller
import com.pelrolin.cerca.update.UpdatePrompt
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Formats a timestamp in the default zone and locale. A time on the current calendar day gives
 * something like "Hoy · 09:05", and any other day gives something like "3 Mar · 09:05" in an
 * English locale. Both YEAR and DAY_OF_YEAR are compared, so the same date in another year does
 * not count as today.
 */
internal fun formatWhen(ms: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = ms }
    val today = Calendar.getInstance()
    val sameDay = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    val df = if (sameDay) SimpleDateFormat("HH:mm", Locale.getDefault())
             else SimpleDateFormat("d MMM · HH:mm", Locale.getDefault())
    val prefix = if (sameDay) "Hoy · " else ""
    return prefix + df.format(Date(ms))
}

/**
 * Returns the 24-hour clock time only, with no date or day prefix, in the default time zone.
 */
internal fun formatTime(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))


class MainActivity : AppCompatActivity() {

    // Lazy, so the repository is fetched on first use, with this activity as the context.
    internal val repo by lazy { ParkingRepository.get(this) }
    private lateinit var drawer: DrawerLayout
    internal lateinit var recycler: RecyclerView
    private lateinit var empty: TextView
    private lateinit var tabs: TabLayout
    // Both adapters live as long as the activity and survive the swaps in switchTab, so each one
    // keeps its last submitted list while its tab is hidden.
    internal val parkingsAdapter = ParkingsAdapter(
        onClick = { openParkingOnMap(it) },
        onDeleteRequest = { deleteParkingById(it.id) }
    )
    internal val routesAdapter = RoutesAdapter { openRouteOnMap(it) }

    // The delete is fire-and-forget and nothing here touches the adapter. The list only changes
    // when the observed parkings flow emits again.
    internal fun deleteParkingById(id: Long) {
        lifecycleScope.launch { repo.deleteParking(id) }
    }
    // One pulse animator is shared by wireUpdateBadge and BadgeVisibilityBlock. Each creates one
    // only while this is null and clears it after cancelling, so pulses don't stack.
    internal var badgePulse: android.animation.ObjectAnimator? = null

    // The result map only holds permissions that were in the request. When fine location was
    // already granted it was never requested, so the fallback reads the live permission state.
    // Detection starts if either fine or coarse location is granted, so approximate-only still
    // counts. Only then is background location requested, because Android grants it only after
    // foreground location.
    private val permsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val fineOk = grants[Manifest.permission.ACCESS_FINE_LOCATION]
            ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        val coarseOk = grants[Manifest.permission.ACCESS_COARSE_LOCATION]
            ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        if (fineOk || coarseOk) {
            DetectionService.start(this)
            requestBackgroundLocationIfNeeded()
        }
    }

    // The outcome is not acted on, and nothing in this activity branches on whether background
    // location was granted.
    private val bgLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a fresh start without the history extra, hand over to HomeActivity.
        if (savedInstanceState == null && !intent.getBooleanExtra(EXTRA_SHOW_HISTORY, false)) {
            // finish() with zero-duration transitions makes the hand-off look as if HomeActivity
            // opened directly. The early return skips inflation, so none of the lateinit views are
            // set on this path.
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
            return
        }

        setContentView(R.layout.activity_main)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        drawer = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close
        )
        // Sets the drawer icon to opaque white (ARGB 0xFFFFFFFF). The Long literal is narrowed to
        // Int because the color property takes an Int.
        toggle.drawerArrowDrawable.color = 0xFFFFFFFF.toInt()
        drawer.addDrawerListener(toggle)
        // Draws the toggle icon to match the drawer's current open or closed state.
        toggle.syncState()

        val navView = findViewById<NavigationView>(R.id.nav_view)
        // Show the app version in the drawer header.
        navView.getHeaderView(0)?.findViewById<android.widget.TextView>(R.id.header_version)?.apply {
            text = "v2.51"
        }
        // Every selection closes the drawer and returns true to mark the item handled. Tab
        // positions 0 and 1 follow the order switchTab and refreshEmptyState expect, with 0 for
        // parkings.
        navView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // tabs is only assigned further down in onCreate. This works because the lambda
                // runs on a later tap, not during setup.
                R.id.nav_parkings -> tabs.selectTab(tabs.getTabAt(0))
                R.id.nav_routes -> tabs.selectTab(tabs.getTabAt(1))
                R.id.nav_map -> startActivity(Intent(this, MapActivity::class.java))
                R.id.nav_family -> startActivity(Intent(this, FamilyActivity::class.java))
                R.id.nav_account -> startActivity(Intent(this, AccountActivity::class.java))
                R.id.nav_logout -> confirmLogout()
                R.id.nav_pause_detection -> togglePauseDetection(item)
                R.id.nav_circle_map -> startActivity(Intent(this, HomeActivity::class.java))
                R.id.nav_check_update -> {
                    // A user-started check clears the snooze and passes manual = true, unlike the
                    // silent launch check below.
                    UpdateChecker.clearSnooze(this)
                    UpdatePrompt.checkAndPrompt(this, this, manual = true)
                }
                R.id.nav_delete_all -> confirmDeleteAll()
            }
            drawer.closeDrawers(); true
        }
        // Reflect current pause state in the menu item (title + checkbox).
        navView.menu.findItem(R.id.nav_pause_detection)?.also {
            // These title strings are the same ones togglePauseDetection writes, so both places
            // must change together.
            it.isChecked = DetectionPauseStore.isPaused(this)
            it.title = if (it.isChecked) "Reanudar detección" else "Pausar detección"
        }

        recycler = findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        // Parkings are shown first, matching tab 0 being selected at start.
        recycler.adapter = parkingsAdapter
        empty = findViewById(R.id.empty)

        tabs = findViewById(R.id.tabs)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Only a change of selection swaps the adapter; reselecting the current tab does
            // nothing.
            override fun onTabSelected(tab: TabLayout.Tab) = switchTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        findViewById<FloatingActionButton>(R.id.fab_map).setOnClickListener {
            startActivity(Intent(this, MapActivity::class.java))
        }

        // These helpers read recycler, tabs and empty, so they must come after every view above
        // has been assigned.
        attachSwipeToDelete()
        observeData()
        requestPermissions()
        backfillMissingAddresses()

        // Silent update check on launch (non-manual). The drawer item
        // "Buscar actualizaciones" bypasses the snooze via manual=true.
        UpdatePrompt.checkAndPrompt(this, this, manual = false)

        // Badge on the "Buscar actualizaciones" drawer item when an update is known.
        wireUpdateBadge(navView)
    }

    /**
     * Shows a pulsing dot on the drawer's update item while a newer release
     * is known, and stops the pulse once it no longer is.
     */
    private fun wireUpdateBadge(navView: NavigationView) {
        // Either lookup can come back null. Without the menu item the update counts as
        // unavailable, so the dot stays hidden even when a release exists.
        val dot = findViewById<View>(R.id.badge_update)
        val item = navView.menu.findItem(R.id.nav_check_update)
        lifecycleScope.launch {
            // Collects until lifecycleScope is cancelled. Every emission re-checks visibility, and
            // the badgePulse null check stops further emissions from starting a second animator.
            CercaApplication.updateRelease.collect { release ->
                val available = release != null && item != null
                dot?.visibility = if (available) View.VISIBLE else View.GONE
                if (available && badgePulse == null && dot != null) {
                    // Fades from full to 30% opacity over 1200 ms and then reverses, forever, so
                    // one full cycle takes 2.4 s.
                    badgePulse = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.3f).apply {
                        duration = 1200L
                        repeatCount = ObjectAnimator.INFINITE
                        repeatMode = ObjectAnimator.REVERSE
                        start()
                    }
                } else if (!available) {
                    badgePulse?.cancel()
                    badgePulse = null
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes an open drawer; the default back handling runs only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawers()
        else super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Retry a pending update install if it can go ahead now.
        UpdateInstaller.retryPendingIfReady(this)
    }

    /**
     * Fills in addresses for up to 20 parkings that have none yet.
     */
    private fun backfillMissingAddresses() {
        lifecycleScope.launch {
            // The query runs on IO and only the first 20 results are kept, which caps the reverse
            // lookups made per onCreate at 20.
            val missing = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                repo.parkingsWithoutAddress()
            }.take(20)
            for (p in missing) {
                // Lookups run one after another on IO. A null or blank address skips the write for
                // that parking and moves on to the next.
                val addr = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    AddressResolver.reverse(p.lat, p.lng)
                }
                if (addr.isNullOrBlank()) continue
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    repo.updateAddress(p.id, addr)
                }
            }
        }
    }

    /**
     * Flips the paused state and reflects it in the drawer item title so the
     * user can tell at a glance whether detection is live.
     */
    private fun togglePauseDetection(item: MenuItem) {
        // The new state is derived from the store rather than from item.isChecked, so the toggle
        // follows the stored value even if the menu item disagrees.
        val nowPaused = !DetectionPauseStore.isPaused(this)
        DetectionPauseStore.setPaused(this, nowPaused)
        item.isChecked = nowPaused
        item.title = if (nowPaused) "Reanudar detección" else "Pausar detección"
        Toast.makeText(
            this,
            if (nowPaused)
                "Detección pausada. No se guardarán aparcamientos ni rutas."
            else
                "Detección reanudada.",
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Asks for confirmation before logging out when a session exists;
     * otherwise points the user to the auth screen.
     */
    private fun confirmLogout() {
        // The identity is read once when the item is tapped. The dialog callback captures id, so
        // logout uses the identity current when the dialog opened.
        val id = CercaIdentityStore.identity.value
        if (id == null || !id.hasCredentials) {
            android.widget.Toast.makeText(
                this,
                "No hay sesión iniciada. Ve a «Mi cuenta» para registrarte o entrar.",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
            startActivity(Intent(this, com.pelrolin.cerca.ui.AuthActivity::class.java))
            return
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Cerrar sesión")
            .setMessage(
                "Se cerrará la sesión en este móvil. Los mensajes locales cifrados NO " +
                    "se borran (siguen aquí hasta que desinstales la app). Podrás volver " +
                    "a entrar con tu email y contraseña.",
            )
            .setPositiveButton("Cerrar sesión") { _, _ ->
                lifecycleScope.launch {
                    // Logout runs on IO, then navigation resumes on lifecycleScope's main
                    // dispatcher. finish() takes this screen off the back stack so the auth screen
                    // replaces it.
                    withContext(Dispatchers.IO) { CercaIdentityStore.logout(this@MainActivity, id) }
                    startActivity(Intent(this@MainActivity, AuthActivity::class.java))
                    finish()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun confirmDeleteAll() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.action_delete_all)
            .setMessage(R.string.action_delete_all_confirm)
            .setPositiveButton(R.string.confirm) { _, _ ->
                lifecycleScope.launch { repo.deleteAll() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun switchTab(position: Int) {
        // Position 0 shows parkings and any other position shows routes. Each adapter still holds
        // its data, so the swap shows the other list straight away.
        recycler.adapter = if (position == 0) parkingsAdapter else routesAdapter
        refreshEmptyState()
    }

    internal fun refreshEmptyState() {
        // With no adapter, itemCount is null and null == 0 is false, so the empty message stays
        // hidden.
        val isEmpty = recycler.adapter?.itemCount == 0
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // The text follows the selected tab rather than the adapter. The two agree because
        // switchTab runs on every selection.
        empty.text = getString(
            if (tabs.selectedTabPosition == 0) R.string.empty_parkings else R.string.empty_routes
        )
    }

    private fun observeData() {
        // Parkings refresh the empty state on every emission, even while routes are shown. Routes
        // go through RoutesCollector, which filters the list and refreshes only when its adapter
        // is active.
        lifecycleScope.launch { repo.parkings().collect { parkingsAdapter.submit(it); refreshEmptyState() } }
        lifecycleScope.launch { repo.routes().collect(RoutesCollector(this@MainActivity)) }
        // Prune stale routes in the background.
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // Runs once per onCreate, off the main thread, without blocking the observers.
            repo.pruneStaleRoutes()
        }
    }

    private fun attachSwipeToDelete() {
        // Swiping either way deletes; parkings can be restored from the
        // snackbar, routes cannot.
        val cb = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            // Drag-to-reorder is disabled; only horizontal swipes are handled.
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, tgt: RecyclerView.ViewHolder) = false
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                val pos = vh.bindingAdapterPosition
                val adapter = recycler.adapter
                // One callback serves both tabs, so an identity check on the current adapter
                // decides which kind of row was swiped.
                if (adapter === parkingsAdapter) {
                    // The entity is captured before deleting so that Undo can hand the same
                    // object, id included, back to insertParking.
                    val p = parkingsAdapter.getItem(pos)
                    lifecycleScope.launch { repo.deleteParking(p.id) }
                    com.google.android.material.snackbar.Snackbar
                        .make(recycler, "Aparcamiento eliminado", com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
                        .setAction("DESHACER") {
                            lifecycleScope.launch { repo.insertParking(p) }
                        }
                        .show()
                } else if (adapter === routesAdapter) {
                    val r = routesAdapter.getItem(pos)
                    lifecycleScope.launch { repo.deleteRoute(r.id) }
                }
            }
        }
        // The helper stays attached across adapter swaps because it is bound to the RecyclerView,
        // not to either adapter.
        ItemTouchHelper(cb).attachToRecyclerView(recycler)
    }

    // Opens the map centred on the parking, passing its coordinates as "focus_lat" and "focus_lng"
    // extras.
    internal fun openParkingOnMap(p: ParkingEntity) {
        startActivity(
            Intent(this, MapActivity::class.java)
                .putExtra("focus_lat", p.lat).putExtra("focus_lng", p.lng)
        )
    }

    // Opens the map on a route, passing only its id as "focus_route_id" so the map side looks the
    // route up itself.
    internal fun openRouteOnMap(r: RouteEntity) {
        startActivity(
            Intent(this, MapActivity::class.java)
                .putExtra("focus_route_id", r.id)
        )
    }

    // Fine and coarse location are requested together whenever fine is missing, which lets the
    // user pick approximate location. Activity recognition is requested only from Android 10 (Q)
    // and notifications only from API 33, the versions where each becomes a runtime permission.
    private fun requestPermissions() {
        val toRequest = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            toRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
            toRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            toRequest.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            toRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (toRequest.isNotEmpty()) {
            // A rationale dialog comes before the system prompt. "Ahora no" skips both the request
            // and the background-location step until the next onCreate.
            AlertDialog.Builder(this)
                .setTitle("Activa Cerca")
                .setMessage("Cerca usa ubicación y actividad para guardar aparcamientos y rutas. Te pedirá los permisos necesarios ahora; podrás cambiarlos después en los ajustes de Android.")
                .setPositiveButton("Continuar") { _, _ -> permsLauncher.launch(toRequest.toTypedArray()) }
                .setNegativeButton("Ahora no", null)
                .show()
        } else {
            // With everything already granted the launcher callback never runs, so the background
            // request is made directly from here.
            requestBackgroundLocationIfNeeded()
        }
    }

    private fun requestBackgroundLocationIfNeeded() {
        // Background location is a separate permission from Android 10 (Q); older versions need no
        // extra request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    companion object {
        /**
         * Read in onCreate: launching with this extra set to true shows the history instead of
         * redirecting to HomeActivity.
         */
        const val EXTRA_SHOW_HISTORY = "show_history"
    }
}
