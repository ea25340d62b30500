/*
 * Hosts the app's main screen in one of two layouts, chosen once in onCreate by LookStore.isCalma:
 * a classic layout (toolbar, bottom navigation and side drawer) or the Calma layout built by
 * CalmaShell. Both layouts swap tab fragments into the R.id.host container. Both run the same
 * startup work: a permission chain ending in the Wi-Fi prompt, an address backfill for parkings, a
 * route-share sync, an update check and the badge observers. The nullable shell field records
 * which layout is active, and every public header or navigation helper checks it first. In Calma
 * mode the lateinit toolbar, bottomNav and drawerToggle are never assigned.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.AutomationsModule
import com.pelrolin.cerca.assistant.NotificationCenter
import com.pelrolin.cerca.assistant.RssModule
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.family.ActiveCircleStore
import com.pelrolin.cerca.family.AvatarLoader
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.family.RouteShareSync
import com.pelrolin.cerca.update.UpdateBadgeState
import com.pelrolin.cerca.update.UpdateInstaller
import com.pelrolin.cerca.update.UpdatePrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class HomeActivity : AppCompatActivity() {

    /**
     * Set only on the classic path. Any code that may run in Calma mode must test shell before
     * reading this or the other lateinit views.
     */
    internal lateinit var toolbar: MaterialToolbar
    internal lateinit var bottomNav: BottomNavigationView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navDrawer: NavigationView
    private lateinit var drawerToggle: ActionBarDrawerToggle

    // Modo Calma: shell y estado de navegación.
    internal var shell: CalmaShell? = null
    /**
     * Item id of the Calma tab on screen. It stays 0 until calmaNavigate first succeeds, and it is
     * saved under KEY_CALMA_TAB so that a recreated activity reopens the same tab.
     */
    private var calmaCurrent: Int = 0
    /**
     * Cached circle for the Calma chat and drawer row. openCalmaChat and loadCalmaDrawerBlock fill
     * it so that later taps skip the network lookup.
     */
    internal var calmaCircle: CercaApi.CircleSummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Calma branch returns early, so none of the classic setup below runs and the classic
        // views stay uninitialised.
        if (LookStore.isCalma(this)) { onCreateCalma(savedInstanceState); return }
        setContentView(R.layout.activity_home)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        bottomNav = findViewById(R.id.bottom_nav)
        drawerLayout = findViewById(R.id.drawer_layout)
        navDrawer = findViewById(R.id.nav_drawer)
        setupDrawer()

        // Pestaña "Resumen", detrás de la preferencia.
        val hasSummary = LookStore.hasSummaryTab(this)
        // The findItem guard keeps a second Resumen item from being added when the menu already
        // has one.
        if (hasSummary && bottomNav.menu.findItem(R.id.nav_summary) == null) {
            bottomNav.menu.add(0, R.id.nav_summary, 0, "Resumen")
                .setIcon(R.drawable.ic_grid_view)
        }

        // Returning true keeps the tapped item highlighted. Assigning bottomNav.selectedItemId in
        // code also ends up here, which is why selectTab and the drawer handler only set the id.
        bottomNav.setOnItemSelectedListener { item ->
            navigateTo(item.itemId); true
        }

        // Al volver a pulsar una pestaña solo se navega si el host muestra la pantalla de tiempo.
        bottomNav.setOnItemReselectedListener { item ->
            val current = supportFragmentManager.findFragmentById(R.id.host)
            // openWeatherTab and the drawer show weather without changing the bottom selection, so
            // tapping the still-highlighted tab is the only way back to that tab's own screen.
            if (current is WeatherFragment) navigateTo(item.itemId)
        }

        val defaultTab = if (hasSummary) R.id.nav_summary else R.id.nav_circle
        // On recreation, a nonzero current selection is kept. Otherwise the tab is Resumen when
        // that preference is on, else the circle map.
        val startTab = if (savedInstanceState != null && bottomNav.selectedItemId != 0) {
            bottomNav.selectedItemId
        } else defaultTab
        // After recreation the fragment manager has already restored the hosted fragment, so a
        // fresh one is created only when the host is empty.
        if (supportFragmentManager.findFragmentById(R.id.host) == null) navigateTo(startTab)
        // This assignment fires the item-selected listener, which calls navigateTo for startTab.
        if (bottomNav.selectedItemId != startTab) bottomNav.selectedItemId = startTab

        // Starts a chain: the foreground permission dialog, then background location, then the
        // Wi-Fi scan prompt.
        requestPermissions()
        backfillMissingAddresses()

        // Sincroniza las rutas compartidas del círculo activo.
        lifecycleScope.launch(Dispatchers.IO) {
            ActiveCircleStore.get(this@HomeActivity)?.let { RouteShareSync.sync(this@HomeActivity, it) }
        }

        UpdatePrompt.checkAndPrompt(this, this, false)
        observeUpdateBadge()
        observeAvisosBadge()
    }

    /**
     * Runs on every return to the foreground, so a pending update install is retried without a
     * restart.
     */
    override fun onResume() {
        super.onResume()
        // Reintenta la instalación pendiente de una actualización, si ya puede hacerse.
        UpdateInstaller.retryPendingIfReady(this)
    }

    private fun navigateTo(itemId: Int) {
        // En modo Calma navega el shell.
        if (shell != null) { calmaNavigate(itemId); return }
        // Unknown ids return before the header or fragment is touched. Calma-only ids such as
        // nav_news and nav_parkings therefore do nothing in the classic layout.
        val (fragment, title) = when (itemId) {
            R.id.nav_summary -> SummaryFragment() to "Cerca"
            R.id.nav_circle -> CircleMapFragment() to "Cerca"
            R.id.nav_places -> PlacesFragment() to "Lugares"
            R.id.nav_routes -> RoutesFragment() to "Aparcamientos y rutas"
            R.id.drawer_weather_tab -> WeatherFragment() to "Tiempo"
            R.id.nav_more -> MoreFragment() to "Ajustes"
            else -> return
        }
        // Título de la pestaña y cabecera sin acción de clic.
        setBar(title, null)
        setBarClickListener(null)
        // replace drops the previous tab fragment, so each visit builds a new fragment instance.
        supportFragmentManager.beginTransaction().replace(R.id.host, fragment).commit()
    }

    /** Cambia de pestaña. */
    fun selectTab(itemId: Int) {
        // In classic mode the selection listener does the actual navigation.
        if (shell != null) calmaNavigate(itemId) else bottomNav.selectedItemId = itemId
    }

    /** Atajo para ir a la pestaña de Tiempo. */
    fun openWeatherTab() = navigateTo(R.id.drawer_weather_tab)

    /** Cambia el título y el subtítulo del encabezado. */
    fun setBar(title: CharSequence?, subtitle: CharSequence?) {
        // In Calma the shell header replaces the toolbar, and the early return keeps the
        // uninitialised toolbar from being read.
        shell?.let { it.setHeader(title, subtitle); return }
        toolbar.title = title; toolbar.subtitle = subtitle
    }

    /** Encabezado clicable; null quita la acción. */
    fun setBarClickListener(onClick: (() -> Unit)?) {
        shell?.let { it.setTitleClick(onClick); return }
        // Passing null clears the listener, so a tab that sets no click leaves the header inert.
        toolbar.setOnClickListener(onClick?.let { cb -> View.OnClickListener { cb() } })
    }

    /** Ancla para anclar los menús bajo la cabecera (el título en modo Calma). */
    fun toolbarAnchor(): View = shell?.titleAnchor() ?: toolbar

    /** ¿Está activo el shell Calma? */
    fun isCalmaShell(): Boolean = shell != null

    /** Pastilla bajo el encabezado. Devuelve false fuera de Calma. */
    fun setBarPill(text: CharSequence?, onClick: () -> Unit): Boolean {
        // Callers use the false result to fall back to their own UI when there is no shell.
        val s = shell ?: return false
        s.setPill(text, onClick); return true
    }

    /** Padding inferior del contenido = altura del menú inferior del shell. 0 fuera de Calma. */
    fun bottomInsetPx(): Int = shell?.barInsetPx ?: 0

    /**
     * Collects only the permissions not yet granted. Fine and coarse location are requested
     * together whenever fine is missing.
     */
    private fun requestPermissions() {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.ACCESS_FINE_LOCATION
            needed += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
            != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.ACTIVITY_RECOGNITION
        }
        // Android 13+ pide permiso para mostrar notificaciones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        // Lectura del calendario para el comando /agenda del bloc personal.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
            != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.READ_CALENDAR
        }

        // If the user picks "Ahora no", the launcher never runs, so background location and the
        // Wi-Fi prompt are also skipped for this launch.
        if (needed.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("Activa Cerca")
                .setMessage(
                    "Cerca usa ubicación y actividad para guardar aparcamientos y rutas; " +
                        "el calendario lo usa el comando /agenda del bloc personal. " +
                        "Te pedirá los permisos necesarios ahora; podrás cambiarlos " +
                        "después en los ajustes de Android."
                )
                .setPositiveButton("Continuar") { _, _ ->
                    permsLauncher.launch(needed.toTypedArray())
                }
                .setNegativeButton("Ahora no", null)
                .show()
        } else {
            // With everything granted already, the chain jumps straight to the background-location
            // step.
            requestBackgroundLocationIfNeeded()
        }
    }

    /**
     * Registered as a property initializer so that registration happens before the activity
     * starts, as the Activity Result API requires. Either location grant is enough to start
     * DetectionService.
     */
    private val permsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        // Detection stopped itself at start without location; it starts once location is granted.
        if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true || grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            com.pelrolin.cerca.service.DetectionService.start(this)
        }
        // Runs whatever the grants were, so the chain continues even after a denial.
        requestBackgroundLocationIfNeeded()
    }

    /** Android 10+ exige pedir la ubicación en segundo plano por separado. */
    private fun requestBackgroundLocationIfNeeded() {
        // Before Android 10, background location is covered by the foreground grant, so only the
        // Wi-Fi prompt remains.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { wifiAsk.askIfNeeded(); return }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            wifiAsk.askIfNeeded(); return
        }
        // El aviso de Wi-Fi se ofrece después del resultado de este permiso.
        bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    /**
     * The lambda hands WifiScanAsk the current activity on demand rather than a captured value.
     */
    private val wifiAsk = WifiScanAsk(this, { this })

    /**
     * The result is ignored: the Wi-Fi prompt follows whether background location was granted or
     * denied.
     */
    private val bgLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { wifiAsk.askIfNeeded() }

    /**
     * Loading, resolving and updating each run on the IO dispatcher, one parking at a time. The
     * loop runs in lifecycleScope, so destroying the activity cancels it.
     */
    private fun backfillMissingAddresses() {
        lifecycleScope.launch {
            val repo = ParkingRepository.get(this@HomeActivity)
            val targets = withContext(Dispatchers.IO) {
                // Targets are parkings with a missing or blank address, excluding those whose lat
                // and lng are both exactly 0.0.
                backfillPendingLoad(repo).filter { it.address.isNullOrBlank() && !(it.lat == 0.0 && it.lng == 0.0) }
            }
            // At most 20 parkings are handled per launch; the rest wait for later starts.
            for (p in targets.take(20)) {
                val addr = withContext(Dispatchers.IO) { backfillAddressResolve(p) }
                // A blank or failed lookup leaves the stored parking untouched.
                if (!addr.isNullOrBlank()) {
                    withContext(Dispatchers.IO) {
                        backfillAddressUpdate(repo, p, addr)
                    }
                }
            }
        }
    }

    /** Refresca el recuento de avisos no leídos y lo observa. */
    private fun observeAvisosBadge() {
        // Requests a fresh unread count before collecting, so the badge does not stay on an old
        // value.
        NotificationCenter.refreshUnread(this)
        lifecycleScope.launch {
            // unreadCount is read through .value, so it holds a current value that the collector
            // receives at once. collectLatest abandons an unfinished badge update when a newer
            // count arrives.
            NotificationCenter.unreadCount.collectLatest { applyAvisosBadge(this@HomeActivity, it) }
        }
    }

    /** Observa si hay una actualización disponible. */
    private fun observeUpdateBadge() {
        lifecycleScope.launch {
            // Collected for the activity's whole lifetime in both layouts.
            UpdateBadgeState.available.collectLatest { applyUpdateBadge(this@HomeActivity, it) }
        }
    }

    private fun setupDrawer() {
        // Passing the toolbar lets the toggle draw the hamburger icon and open the drawer from it.
        drawerToggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.drawer_open, R.string.drawer_close
        )
        drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.isDrawerIndicatorEnabled = true
        drawerToggle.drawerArrowDrawable.color =
            if (LookStore.isCalma(this)) CalmaTheme.fg else 0xFFFFFFFF.toInt()

        // Every handled item closes the drawer, including items that start another activity.
        navDrawer.setNavigationItemSelectedListener { item ->
            handleDrawerClick(item.itemId)
            drawerLayout.closeDrawer(GravityCompat.START)
            true
        }
    }

    /**
     * Tab entries set the bottom selection so that highlight and fragment stay in sync. Weather
     * has no bottom item, so it navigates directly.
     */
    private fun handleDrawerClick(id: Int) {
        when (id) {
            R.id.drawer_circle -> bottomNav.selectedItemId = R.id.nav_circle
            R.id.drawer_places -> bottomNav.selectedItemId = R.id.nav_places
            R.id.drawer_routes -> bottomNav.selectedItemId = R.id.nav_routes
            R.id.drawer_weather_tab -> navigateTo(R.id.drawer_weather_tab)
            R.id.drawer_settings -> bottomNav.selectedItemId = R.id.nav_more
            R.id.drawer_coche -> startActivity(Intent(this, CocheActivity::class.java))
            R.id.drawer_gasolina -> startActivity(Intent(this, GasolinaActivity::class.java))
            R.id.drawer_radio -> startActivity(Intent(this, RadioActivity::class.java))
            R.id.drawer_flights -> startActivity(Intent(this, FlightsActivity::class.java))
            R.id.drawer_automations -> AutomationsModule.openApp(this)
            R.id.drawer_lector -> RssModule.openApp(this)
            R.id.drawer_share -> shareApp()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returning false shows no options menu. onOptionsItemSelected also bails out in Calma,
        // before touching drawerToggle.
        if (shell != null) return false   // Calma: sin menú de toolbar
        menuInflater.inflate(R.menu.toolbar_home, menu)
        if (LookStore.isCalma(this)) menu?.findItem(R.id.action_avisos)?.icon?.setTint(CalmaTheme.fg)
        // The first count may have come before the menu existed.
        applyAvisosBadge(this, NotificationCenter.unreadCount.value)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // drawerToggle is uninitialised in Calma, so it must not be reached.
        if (shell != null) return super.onOptionsItemSelected(item)
        // The toggle consumes the home/hamburger item; other items fall through.
        if (drawerToggle.onOptionsItemSelected(item)) return true
        return when (item.itemId) {
            R.id.action_avisos -> {
                startActivity(Intent(this, AvisosActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // syncState sets the indicator to match the drawer after the saved state is restored. It
        // is skipped in Calma, where no toggle exists.
        if (shell == null) drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Same guard: there is no toggle to update in Calma.
        if (shell != null) return
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onBackPressed() {
        shell?.let {
            when {
                it.isDrawerOpen() -> it.closeDrawer()
                // En Calma, "atrás" vuelve al Resumen; desde el Resumen sale como siempre.
                calmaCurrent != R.id.nav_summary -> calmaNavigate(R.id.nav_summary)
                else -> super.onBackPressed()
            }
            return
        }
        // Classic back closes an open drawer first and leaves the screen only when the drawer is
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    // ── Modo Calma ──────────────────────────────────────────────────────────────────────

    private fun onCreateCalma(savedInstanceState: Bundle?) {
        // The shell reports drawer and bar taps as string keys, which calmaGo maps to screens.
        val s = CalmaShell(this) { key -> calmaGo(key) }
        shell = s
        setContentView(s.build())

        // Cada apertura del drawer refresca sus datos.
        s.drawer.addDrawerListener(object : androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener() {
            // Reloading on every open keeps the person header and circle row current.
            override fun onDrawerOpened(drawerView: android.view.View) = loadCalmaDrawer()
        })

        val startPage = StartPageStore.get(this)
        // A saved tab wins. getInt returns 0 when the key is absent, and takeIf maps that to null,
        // so the stored start page decides. Unknown start-page values fall back to Resumen.
        val startTab = savedInstanceState?.getInt(KEY_CALMA_TAB)?.takeIf { it != 0 } ?: when (startPage) {
            "circle" -> R.id.nav_circle
            "places" -> R.id.nav_places
            "routes" -> R.id.nav_routes
            "news" -> R.id.nav_news
            "parkings" -> R.id.nav_parkings
            "weather" -> R.id.drawer_weather_tab      // la pestaña Clima vive en el drawer
            else -> R.id.nav_summary
        }
        // force skips the same-tab shortcut in calmaNavigate, because calmaCurrent may already
        // equal the restored id while the host is empty.
        calmaNavigate(startTab, force = true)
        // Solo en el primer arranque (no al recrear la actividad): si la página de inicio es
        // una actividad aparte, se abre encima.
        if (savedInstanceState == null && startPage == "carmode") {
            startActivity(android.content.Intent(this, CarModeActivity::class.java))
        }
        if (savedInstanceState == null && startPage == "radio") {
            startActivity(
                android.content.Intent(this, RadioActivity::class.java)
                    .putExtra("autoplay", StartPageStore.radioStation(this))
            )
        }
        // Fills the drawer once at startup, before the first open triggers the listener.
        loadCalmaDrawer()
        requestPermissions()
        backfillMissingAddresses()
        lifecycleScope.launch(Dispatchers.IO) {
            ActiveCircleStore.get(this@HomeActivity)?.let { RouteShareSync.sync(this@HomeActivity, it) }
        }
        UpdatePrompt.checkAndPrompt(this, this, false)
        observeUpdateBadge()
        observeAvisosBadge()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The tab is saved only in Calma. The classic layout reads the restored bottom-nav
        // selection instead.
        if (shell != null) outState.putInt(KEY_CALMA_TAB, calmaCurrent)
    }

    private fun calmaGo(key: String) {
        val s = shell ?: return
        // Every key except "more" closes the drawer first, so the new screen is not left under an
        // open drawer.
        if (key != "more") s.closeDrawer()   // "more" abre el drawer
        when (key) {
            "summary" -> calmaNavigate(R.id.nav_summary)
            "circle" -> calmaNavigate(R.id.nav_circle)
            "routes" -> calmaNavigate(R.id.nav_routes)
            "places" -> calmaNavigate(R.id.nav_places)
            "parkings" -> calmaNavigate(R.id.nav_parkings)
            "weather" -> calmaNavigate(R.id.drawer_weather_tab)
            "avisos" -> startActivity(Intent(this, AvisosActivity::class.java))
            "flights" -> startActivity(Intent(this, FlightsActivity::class.java))
            "gasolina" -> startActivity(Intent(this, GasolinaActivity::class.java))
            "coche" -> startActivity(Intent(this, CocheActivity::class.java))
            "radio" -> startActivity(Intent(this, RadioActivity::class.java))
            "carmode" -> startActivity(Intent(this, CarModeActivity::class.java))
            "agenda" -> startActivity(Intent(this, AgendaActivity::class.java))
            "ranking" -> {
                // With an active circle this opens the circle's fitness ranking; with none, it
                // falls back to the weekly reports.
                val cid = ActiveCircleStore.get(this)
                if (cid != null) startActivity(Intent(this, CircleFitnessActivity::class.java).putExtra("circle_id", cid))
                else startActivity(Intent(this, WeeklyReportsActivity::class.java))
            }
            "chat" -> openCalmaChat()
            "family" -> startActivity(Intent(this, FamilyActivity::class.java))
            "account" -> startActivity(Intent(this, AccountActivity::class.java))
            "share" -> shareApp()
            "settings" -> calmaNavigate(R.id.nav_more)
            "more" -> s.openDrawer()
            "automations" -> AutomationsModule.openApp(this)
            "lector" -> RssModule.openApp(this)
            "web" -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/cerca/"))) }
            "novedades" -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/cerca/novedades/"))) }
            "exit" -> finishAndRemoveTask()
        }
    }

    /**
     * Calma equivalent of navigateTo, which forwards here whenever the shell exists. Ids it does
     * not handle return before calmaCurrent or the header change.
     */
    private fun calmaNavigate(itemId: Int, force: Boolean = false) {
        val s = shell ?: return
        // Repeated taps on the visible tab are ignored, unless force is set or the host is empty.
        if (!force && itemId == calmaCurrent && supportFragmentManager.findFragmentById(R.id.host) != null) return
        // Formatted in a Spanish locale as weekday, day number and month name, and used as the
        // Resumen overline.
        val today = java.text.SimpleDateFormat("EEEE, d 'de' MMMM", java.util.Locale("es", "ES"))
            .format(java.util.Date())
        val (fragment, title, over) = when (itemId) {
            R.id.nav_summary -> Triple(SummaryFragment(), "Todo bajo control.", today)
            R.id.nav_circle -> Triple(CircleMapFragment(), "Tu círculo", "Círculo activo")
            R.id.nav_places -> Triple(PlacesFragment(), "Tus lugares", "Geovallas · Wi-Fi")
            R.id.nav_routes -> Triple(RoutesFragment.newInstance("routes"), "Rutas", "Tus trayectos")
            R.id.nav_parkings -> Triple(RoutesFragment.newInstance("parkings"), "Aparcamientos", "Detección automática")
            R.id.drawer_weather_tab -> Triple(WeatherFragment(), "Tiempo", "Previsión y radar")
            R.id.nav_news -> Triple(NewsFragment(), "Noticias", "Lo último de Lector")
            R.id.nav_more -> Triple(MoreFragment(), "Ajustes", "Cerca v2.51")
            else -> return
        }
        // Set only after the id has matched a tab, so calmaCurrent always names a tab this method
        // handles.
        calmaCurrent = itemId
        // Modo mapa solo en la pestaña del círculo.
        s.setMapMode(itemId == R.id.nav_circle)
        // Pestañas que gestionan su propio margen inferior: el host no reserva la barra.
        val selfInset = itemId == R.id.nav_summary
            || itemId == R.id.nav_circle ||
            itemId == R.id.nav_routes || itemId == R.id.nav_parkings || itemId == R.id.nav_news
        // Self-inset tabs get 0 bottom padding. Every other tab gets barInsetPx; for example, with
        // barInsetPx 168, Lugares gets 168 px while Resumen gets 0.
        s.host.setPadding(0, 0, 0, if (selfInset) 0 else s.barInsetPx)
        s.setHeader(title, over); s.setTitleClick(null)
        // Pestaña activa en la barra; el resto cae en "more".
        s.selectBar(when (itemId) {
            // Only summary, circle and routes have their own bar slot; places, parkings, weather,
            // news and settings all highlight "more".
            R.id.nav_summary -> "summary"
            R.id.nav_circle -> "circle"
            R.id.nav_routes -> "routes"
            else -> "more"
        })
        // Y la misma entrada marcada en el drawer.
        s.selectDrawer(when {
            // News and settings have no drawer entry, so they map to null.
            itemId == R.id.nav_summary -> "summary"
            itemId == R.id.nav_circle -> "circle"
            itemId == R.id.nav_routes -> "routes"
            itemId == R.id.nav_parkings -> "parkings"
            itemId == R.id.nav_places -> "places"
            itemId == R.id.drawer_weather_tab -> "weather"
            else -> null
        })
        // Fades between tabs. replace discards the previous tab fragment, as in the classic path.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.host, fragment).commit()
    }

    /**
     * Opens the members screen of a circle. An unregistered or missing identity, or no circle
     * found, leads to FamilyActivity instead.
     */
    private fun openCalmaChat() {
        val id = CercaIdentityStore.identity.value
        if (id == null || !id.registered) {
            startActivity(Intent(this, FamilyActivity::class.java)); return
        }
        lifecycleScope.launch {
            // Uses the cached circle when present. Otherwise it lists the user's circles and
            // prefers the one matching the active circle id, else the first one.
            val circle = calmaCircle ?: run {
                val api = CercaApi(token = id.token)
                // A failed request is treated as an empty list, which ends at FamilyActivity.
                val found = api.listCircles().getOrNull().orEmpty()
                val active = ActiveCircleStore.get(this@HomeActivity)
                (found.firstOrNull { it.circleId == active } ?: found.firstOrNull())
                    .also { calmaCircle = it }
            }
            // A null result is also stored in calmaCircle, so the next tap tries the lookup again.
            if (circle == null) {
                startActivity(Intent(this@HomeActivity, FamilyActivity::class.java)); return@launch
            }
            startActivity(Intent(this@HomeActivity, MembersActivity::class.java)
                .putExtra("circle_id", circle.circleId)
                .putExtra("circle_name", circle.name)
                .putExtra("circle_role", circle.role)
                .putExtra("circle_join_code", circle.joinCode))
        }
    }

    /** Rellena el drawer Calma: identidad (color del dispositivo y avatar) y fila del círculo. */
    private fun loadCalmaDrawer() {
        // Does nothing outside Calma or before an identity exists; the next drawer open retries.
        val s = shell ?: return
        // Unregistered identities still get the name, colour and avatar header.
        val id = CercaIdentityStore.identity.value ?: return
        // Until the circle is known the subtitle reads "Cerca". loadCalmaDrawerBlock replaces it
        // once the lookup succeeds.
        s.setDrawerPerson(id.displayName, calmaCircle?.let { "${it.name} · ${it.memberCount} ${if (it.memberCount == 1) "miembro" else "miembros"}" } ?: "Cerca",
            CalmaTheme.colorForDevice(this, id.deviceId), AvatarLoader.peek(id.avatarUrl))
        // Only registered identities look up the circle row and member chips.
        if (!id.registered) return

        // Busca el círculo activo y rellena la fila del drawer y los chips de sus miembros.
        lifecycleScope.launch { loadCalmaDrawerBlock(id, this@HomeActivity, s) }
    }

    /**
     * Sends a plain-text invitation through the system chooser, so the user picks the target app
     * each time.
     */
    private fun shareApp() {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Cerca")
            putExtra(
                Intent.EXTRA_TEXT,
                "Te paso Cerca: familia en un mapa, chat cifrado, coche y gasolineras. " +
                    "Descárgala aquí: https://app.example/cerca/"
            )
        }
        startActivity(Intent.createChooser(send, "Compartir Cerca"))
    }
    /**
     * Bundle key for the saved Calma tab, written in onSaveInstanceState and read in
     * onCreateCalma.
     */
    private companion object { const val KEY_CALMA_TAB = "calma_tab" }

}
