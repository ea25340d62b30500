/*
 * Forwards an owner's lifecycle to a MapView. Resume and pause pass straight through, and
 * destroying the owner detaches the map.
 */
package com.pelrolin.cerca.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

class MapLifecycleObserver(private val mv: MapView) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) = mv.onResume()
    override fun onPause(owner: LifecycleOwner) = mv.onPause()
    override fun onDestroy(owner: LifecycleOwner) = mv.onDetach()
}
