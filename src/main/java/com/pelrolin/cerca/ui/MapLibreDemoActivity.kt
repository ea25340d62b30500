/*
 * Shows a MapLibre map whose vector style the user switches among four OpenFreeMap style URLs with
 * a toggle group. onCreate sets up MapLibre and passes the saved state to the MapView. Once the
 * map is ready, it sets a fallback camera, loads the current style and tries to move to the
 * device's last known location. currentStyle is shared by the map-ready callback and the toggle
 * listener, so a style picked before the map loads is still applied, while mapLibre stays null
 * until then. Each lifecycle callback shown is passed on to the MapView.
 */
package com.pelrolin.cerca.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.pelrolin.cerca.R
import org.maplibre.android.MapLibre
import org.maplibre.android.WellKnownTileServer
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * Pantalla de demostración de MapLibre GL con los estilos de OpenFreeMap
 * (sin API key). Un grupo de botones permite cambiar el estilo base.
 */
class MapLibreDemoActivity : AppCompatActivity() {

    companion object {
        // Estilos gratuitos de OpenFreeMap (sin API key).
        private const val STYLE_POSITRON = "https://tiles.openfreemap.org/styles/positron"
        private const val STYLE_BRIGHT   = "https://tiles.openfreemap.org/styles/bright"
        private const val STYLE_LIBERTY  = "https://tiles.openfreemap.org/styles/liberty"
        private const val STYLE_DARK     = "https://tiles.openfreemap.org/styles/dark"
    }

    /**
     * Assigned in onCreate before any lifecycle forwarding reaches it.
     */
    private lateinit var map: MapView
    /**
     * Stays null until getMapAsync delivers the map. Until then the toggle listener's safe call
     * does nothing.
     */
    private var mapLibre: MapLibreMap? = null
    /**
     * Starts as Liberty to match the button checked in onCreate.
     */
    private var currentStyle: String = STYLE_LIBERTY

    override fun onCreate(savedInstanceState: Bundle?) {
        // MapLibre debe inicializarse antes de inflar cualquier MapView.
        MapLibre.getInstance(this, null, WellKnownTileServer.MapLibre)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maplibre_demo)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        map = findViewById(R.id.map)
        // Receives the same Bundle that onSaveInstanceState fills, so the MapView can restore what
        // it saved.
        map.onCreate(savedInstanceState)
        // Runs later, once the map is ready, so the toggle listener may fire before this.
        map.getMapAsync { ml ->
            mapLibre = ml
            // Posición inicial de respaldo (Madrid). centerOnDeviceIfPossible la
            // sustituye por la última ubicación conocida del dispositivo si la hay.
            ml.cameraPosition = CameraPosition.Builder()
                .target(LatLng(40.4168, -3.7038))
                .zoom(13.0)
                .build()
            // Reads currentStyle at this moment, so a choice made while the map was loading wins
            // over the default.
            ml.setStyle(currentStyle)
            // Called after the fallback camera is set, so a found location replaces it.
            centerOnDeviceIfPossible(ml)
        }

        val styleGroup = findViewById<MaterialButtonToggleGroup>(R.id.style_group)
        // Checked before the listener is added, so this does not trigger a second setStyle.
        styleGroup.check(R.id.btn_liberty)
        styleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // Any other id, including btn_liberty, selects Liberty.
            currentStyle = when (checkedId) {
                R.id.btn_positron -> STYLE_POSITRON
                R.id.btn_bright   -> STYLE_BRIGHT
                R.id.btn_dark     -> STYLE_DARK
                else              -> STYLE_LIBERTY
            }
            mapLibre?.setStyle(currentStyle)
        }
    }

    private fun centerOnDeviceIfPossible(ml: MapLibreMap) {
        val okFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val okCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough. With neither, the camera stays on the
        // fallback.
        if (!okFine && !okCoarse) return
        // If a SecurityException is thrown, it is swallowed and the camera stays where it was.
        try {
            val client = LocationServices.getFusedLocationProviderClient(this)
            client.lastLocation.addOnSuccessListener { loc ->
                loc?.let {
                    // Zoom 15 is closer than the fallback zoom of 13.
                    ml.cameraPosition = CameraPosition.Builder()
                        .target(LatLng(it.latitude, it.longitude))
                        .zoom(15.0)
                        .build()
                }
            }
        } catch (_: SecurityException) {}
    }

    override fun onStart() { super.onStart(); map.onStart() }
    override fun onResume() { super.onResume(); map.onResume() }
    /**
     * Pause, stop and destroy reach the map before super, the reverse of start and resume.
     */
    override fun onPause() { map.onPause(); super.onPause() }
    override fun onStop() { map.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); map.onLowMemory() }
    override fun onDestroy() { map.onDestroy(); super.onDestroy() }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map.onSaveInstanceState(outState)
    }
}
