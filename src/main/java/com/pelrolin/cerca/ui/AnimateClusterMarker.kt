package com.pelrolin.cerca.ui

import com.pelrolin.cerca.family.CercaApi.MemberLocation

// Anima el marcador de un clúster por la ruta hasta la posición objetivo; si no hay ruta,
// lo coloca directamente en el objetivo. En ambos casos repinta un frame.
internal suspend fun animateClusterMarker(
    curPos: Pair<Double, Double>, cLat: Double, cLng: Double, b1: Float?, single: MemberLocation,
    fragment: CircleMapFragment, key: String, anim: CircleMapFragment.ClusterAnim, dur: Long,
) {
    val tr = RoadPath.track(curPos.first, curPos.second, cLat, cLng, b1, single.bearing)
    // The track lookup suspends; if a newer animation replaced this one for the key meanwhile,
    // this stale result is dropped.
    if (fragment.clusterAnims[key] !== anim) return
    val now = System.currentTimeMillis()
    anim.targetLat = cLat; anim.targetLng = cLng
    // Without a track, start equals target and zero duration places the marker there at once.
    if (tr != null) { anim.track = tr; anim.startMs = now; anim.endMs = now + dur }
    else { anim.startLat = cLat; anim.startLng = cLng; anim.startMs = now; anim.endMs = now }
    fragment.renderFrame(now)
    if (tr != null) fragment.startAnimLoop()
}
