/*
 * Shows the saved parkings in a RecyclerView and a routes panel behind a two-tab bar, kept in sync
 * with ParkingRepository through a Flow collected on the view lifecycle. A mode argument fixes the
 * screen to one section: the tabs are hidden, bottom padding is added and, for parkings, a header
 * with a mini map and a walk-to-car button is built in code. Row clicks open MapActivity with
 * focus extras. Swiping a row deletes it through the repository. The fragment passes resume and
 * pause on to the routes panel and the mini map.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingEntity
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Lista de aparcamientos y panel de rutas en pestañas. Con un modo fijado
 * se oculta la barra de pestañas y se muestra directamente la sección pedida.
 */
class RoutesFragment : Fragment(R.layout.fragment_routes) {

    private lateinit var recycler: RecyclerView
    private lateinit var empty: TextView
    private lateinit var tabs: TabLayout
    private lateinit var routesPanelView: View
    private var routesPanel: RoutesDayPanel? = null
    /**
     * Built lazily on first use, so the instance outlives one view and is reused when the view is
     * recreated. paired is true whenever any mode argument was passed, even one that is neither
     * constant.
     */
    private val parkingsAdapter by lazy {
        ParkingsAdapter(
            onClick = { openParkingOnMap(it) },
            onDeleteRequest = { parking ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // The launch uses the view lifecycle scope, so a delete still pending when the
                    // view is destroyed is cancelled.
                    ParkingRepository.get(requireContext()).deleteParking(parking)
                }
            },
            paired = arguments?.getString(ARG_MODE) != null
        )
    }
    private val routesAdapter by lazy {
        RoutesAdapter(
            onClick = { openRouteOnMap(it) }
        )
    }

    /**
     * The listener is registered before the mode is applied, because selecting tab 1 for the
     * routes mode only switches sections through that listener.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.recycler)
        empty = view.findViewById(R.id.empty)
        tabs = view.findViewById(R.id.tabs)
        routesPanelView = view.findViewById(R.id.routes_panel)
        // The panel is created on every new view and dropped again in onDestroyView, so it never
        // holds an old view.
        routesPanel = RoutesDayPanel(this, routesPanelView)

        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = parkingsAdapter
        // Only selection matters; reselecting the current tab does nothing, so showTab runs only
        // when the position changes.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        attachSwipeToDelete()

        observeData()

        // With no mode, both tabs stay visible and the starting section comes from the layout's
        // state.
        val mode = arguments?.getString(ARG_MODE)
        if (mode != null) {
            tabs.isVisible = false
            // Falls back to 0 when the host isn't a HomeActivity, so no extra bottom padding is
            // added.
            val inset = (activity as? HomeActivity)?.bottomInsetPx() ?: 0
            recycler.setPadding(
                recycler.paddingLeft, recycler.paddingTop,
                recycler.paddingRight, inset
            )
            routesPanelView.setPadding(0, 0, 0, inset)
            // Any mode other than MODE_ROUTES, including an unknown string, takes the parkings
            // branch.
            if (mode == MODE_ROUTES) {
                tabs.getTabAt(1)?.select()
            } else {
                showTab(0)
                setupCalmaParkings(view)
            }
        }
    }

    /** Estilo Calma: cabecera con el mapa en mini + acción "Llévame al coche"
     *  sobre la lista de aparcamientos. */
    private fun setupCalmaParkings(view: View) {
        val ctx = requireContext()
        val dp = { dp: Int -> CalmaTheme.dp(ctx, dp) }
        // If the root isn't a ConstraintLayout, the method returns before changing anything,
        // including the background.
        val root = view as? androidx.constraintlayout.widget.ConstraintLayout ?: return
        view.setBackgroundColor(CalmaTheme.bg)

        val head = android.widget.LinearLayout(ctx).apply {
            id = android.view.View.generateViewId()
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(8))
            // The header starts GONE, and ConstraintLayout lays out a gone view with no size, so
            // the list constrained below it sits at the top until collectCalmaParkings shows it.
            visibility = android.view.View.GONE
        }
        // Mini mapa osmdroid (no interactivo).
        val mapBox = android.widget.FrameLayout(ctx).apply {
            background = CalmaTheme.card(ctx, 24f, CalmaTheme.muted)
            clipToOutline = true
        }
        // Touch and zoom controls are turned off so the map only shows a place; 17.0 is the fixed
        // zoom level it opens at.
        val miniMap = org.osmdroid.views.MapView(ctx).apply {
            setMultiTouchControls(false)
            setBuiltInZoomControls(false)
            zoomController.setVisibility(
                org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER)
            controller.setZoom(17.0)
        }
        mapBox.addView(
            miniMap,
            android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Pin centrado sobre el mapa.
        val pin = android.widget.FrameLayout(ctx).apply {
            background = CalmaTheme.oval(CalmaTheme.primary, dp(3), CalmaTheme.card)
            CalmaTheme.elevate(this, 4f)
            addView(
                CalmaTheme.icon(ctx, R.drawable.ms_local_parking, CalmaTheme.primaryFg, 22),
                android.widget.FrameLayout.LayoutParams(dp(22), dp(22), android.view.Gravity.CENTER)
            )
        }
        mapBox.addView(
            pin,
            android.widget.FrameLayout.LayoutParams(dp(46), dp(46), android.view.Gravity.CENTER)
        )
        head.addView(
            mapBox,
            android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(170)
            )
        )
        val go = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            // A 999 radius is larger than half the 52 dp height, so both ends are fully round and
            // the button looks like a pill.
            background = CalmaTheme.rounded(ctx, CalmaTheme.primary, 999f)
            isClickable = true
            addView(
                CalmaTheme.icon(ctx, R.drawable.ms_directions_walk, CalmaTheme.primaryFg, 20),
                android.widget.LinearLayout.LayoutParams(dp(20), dp(20)).apply {
                    rightMargin = dp(8)
                }
            )
            addView(CalmaTheme.text(ctx, "Llévame al coche", 15.5f, CalmaTheme.primaryFg, 700))
        }
        head.addView(
            go,
            android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(52)
            ).apply { topMargin = dp(12) }
        )
        // A width of 0 with start and end both tied to the parent makes the header stretch across
        // the whole width.
        root.addView(
            head,
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                0, androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topToTop = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
            }
        )
        // Ties the list's top to the header's bottom. This only works because the header got a
        // generated id above.
        val rp = recycler.layoutParams as
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
        rp.topToBottom = head.id
        recycler.layoutParams = rp

        // The osmdroid MapView needs onResume and onPause calls. This observer sends them from the
        // view lifecycle, separate from the fragment's overrides below.
        viewLifecycleOwner.lifecycle.addObserver(
            object : androidx.lifecycle.DefaultLifecycleObserver {
                override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
                    miniMap.onResume()
                }

                override fun onPause(owner: androidx.lifecycle.LifecycleOwner) {
                    miniMap.onPause()
                }
            }
        )
        // La cabecera solo se muestra cuando hay un aparcamiento que enseñar, y sigue al más reciente.
        viewLifecycleOwner.lifecycleScope.launch { collectCalmaParkings(ctx, head, miniMap, go, mapBox, this@RoutesFragment) }
    }

    /**
     * Position 1 shows the routes panel; any other position shows the parking list. The empty
     * label is hidden for the panel and recomputed for the list.
     */
    private fun showTab(position: Int) {
        val mapTab = position == 1
        recycler.isVisible = !mapTab
        routesPanelView.isVisible = mapTab
        if (mapTab) {
            empty.isVisible = false
            routesPanel?.onShown()
        } else {
            // The parkings adapter is set again so that refreshEmpty, which picks its text by
            // adapter identity, reads the parking count.
            recycler.adapter = parkingsAdapter
            refreshEmpty()
        }
    }

    // Reenvía el ciclo de vida al panel de rutas.
    override fun onResume() {
        super.onResume()
        routesPanel?.onResume()
    }

    /**
     * The panel is paused before super and resumed after it, so it works inside the span where the
     * fragment is resumed.
     */
    override fun onPause() {
        routesPanel?.onPause()
        super.onPause()
    }

    /**
     * Clearing the adapter lets the RecyclerView let go of its adapter while the lazy adapter
     * lives on in the fragment.
     */
    override fun onDestroyView() {
        routesPanel = null
        recycler.adapter = null
        super.onDestroyView()
    }

    private fun observeData() {
        val repo = ParkingRepository.get(requireContext())
        // La lista se actualiza con cada cambio del repositorio.
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels the previous block when a new list arrives, so only the newest
            // list is submitted and counted.
            repo.getParkings()
                .collectLatest { parkings ->
                    parkingsAdapter.submit(parkings)
                    refreshEmpty()
                }
        }
        // Mantenimiento del repositorio fuera del hilo principal.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            repo.ensurePrimaryParking()
        }
    }

    /** Deslizar una fila la borra; los aparcamientos se pueden recuperar
     *  desde el Snackbar. */
    private fun attachSwipeToDelete() {
        val repo = ParkingRepository.get(requireContext())
        // Drag flags are 0, so rows can't be reordered; a swipe to the left or right both delete.
        val cb = object : androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(
            0, androidx.recyclerview.widget.ItemTouchHelper.LEFT or
                androidx.recyclerview.widget.ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                rv: RecyclerView,
                vh: RecyclerView.ViewHolder,
                tgt: RecyclerView.ViewHolder
            ) = false

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // The position is read when the swipe happens, and it indexes the adapter that is
                // attached at that moment.
                val pos = vh.bindingAdapterPosition
                when (val a = recycler.adapter) {
                    is ParkingsAdapter -> {
                        // The entity is captured before deleting, so the undo action can give the
                        // same object back to restoreParking.
                        val parking = a.getItem(pos)
                        viewLifecycleOwner.lifecycleScope.launch {
                            repo.deleteParking(parking)
                        }
                        // Borrado inmediato; el Snackbar permite revertirlo.
                        com.google.android.material.snackbar.Snackbar
                            .make(
                                recycler, "Aparcamiento eliminado",
                                com.google.android.material.snackbar.Snackbar.LENGTH_LONG
                            )
                            .setAction("DESHACER") {
                                viewLifecycleOwner.lifecycleScope.launch {
                                    repo.restoreParking(parking)
                                }
                            }
                            .show()
                    }
                    is RoutesAdapter -> {
                        // The route branch refreshes the empty label itself after the delete
                        // finishes, while the parking branch relies on the repository flow to do
                        // it.
                        val route = a.getItem(pos)
                        viewLifecycleOwner.lifecycleScope.launch {
                            repo.deleteRoute(route)
                            refreshEmpty()
                        }
                    }
                }
            }
        }
        androidx.recyclerview.widget.ItemTouchHelper(cb).attachToRecyclerView(recycler)
    }

    private fun refreshEmpty() {
        // Returns early when no adapter is attached, for example after onDestroyView has cleared
        // it.
        val a = recycler.adapter ?: return
        empty.isVisible = a.itemCount == 0
        // The text is picked by reference identity with the lazy parkings adapter; any other
        // adapter gets the routes text.
        empty.text = if (a === parkingsAdapter) {
            "Aún no hay aparcamientos guardados."
        } else {
            "Aún no hay rutas guardadas."
        }
    }

    /**
     * MapActivity receives the parking's coordinates under the focus_lat and focus_lng keys. It is
     * internal, so code outside this class in the module can call it too.
     */
    internal fun openParkingOnMap(entity: ParkingEntity) {
        startActivity(
            Intent(requireContext(), MapActivity::class.java)
                .putExtra("focus_lat", entity.lat)
                .putExtra("focus_lng", entity.lng)
        )
    }

    private fun openRouteOnMap(entity: RouteEntity) {
        startActivity(
            Intent(requireContext(), MapActivity::class.java)
                .putExtra("focus_route_id", entity.id)
        )
    }

    companion object {
        /**
         * This key is both written by newInstance and read when the adapter and the view are set
         * up, so the two must match.
         */
        private const val ARG_MODE = "mode"
        const val MODE_PARKINGS = "parkings"
        const val MODE_ROUTES = "routes"

        /** Crea el fragment fijado a un modo; sin barra de pestañas. */
        fun newInstance(mode: String) = RoutesFragment().apply {
            // The mode goes in as a fragment argument, so it is restored together with the
            // fragment when the system recreates it.
            arguments = Bundle().apply { putString(ARG_MODE, mode) }
        }
    }
}
