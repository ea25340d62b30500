package com.pelrolin.cerca.ui

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.widget.Toast

/**
 * Abre la navegación hacia una coordenada eligiendo entre Waze y Google Maps la app
 * con más **tiempo de uso en primer plano** (los últimos 28 días). Si solo una de las
 * dos está instalada, usa esa. Si no hay ninguna de las dos, abre un `geo:` genérico.
 */
object Navigator {

    private const val WAZE = "com.waze"
    private const val MAPS = "com.google.android.apps.maps"

    /** Navega al destino; muestra un aviso si no hay ninguna app de mapas. */
    fun go(ctx: Context, lat: Double, lng: Double) {
        // If no app can handle the chosen intent, startActivity throws and the user sees the toast
        // instead.
        try { ctx.startActivity(intent(ctx, lat, lng)) }
        catch (e: Exception) {
            Toast.makeText(ctx, "No hay ningún navegador instalado", Toast.LENGTH_LONG).show()
        }
    }

    /** El deep link de la app más usada, con respaldo si no está instalada. */
    fun intent(ctx: Context, lat: Double, lng: Double): Intent {
        val waze = Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=$lat,$lng&navigate=yes"))
            .setPackage(WAZE)
        val maps = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng&mode=d"))
            .setPackage(MAPS)

        val hasWaze = installed(ctx, WAZE)
        val hasMaps = installed(ctx, MAPS)

        val pick = when {
            // ambas instaladas → abre la que el usuario más utiliza
            hasWaze && hasMaps ->
                if (usage(ctx, MAPS) > usage(ctx, WAZE)) maps else waze
            // sin Waze → Maps si está, si no un geo: genérico
            !hasWaze -> if (hasMaps) maps else Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=$lat,$lng"))
            else -> waze
        }
        // NEW_TASK lets the intent start from a context that is not an Activity.
        return pick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * getPackageInfo throws when the package is absent, which reads as not installed.
     */
    private fun installed(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getPackageInfo(pkg, 0); true
    } catch (e: Throwable) { false }

    /** Tiempo en primer plano del paquete en los últimos 28 días; 0 si no hay permiso de uso. */
    private fun usage(ctx: Context, pkg: String): Long = try {
        val aom = ctx.getSystemService(AppOpsManager::class.java)!!
        val mode = aom.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName
        )
        if (mode != AppOpsManager.MODE_ALLOWED) 0L
        else {
            val usm = ctx.getSystemService(UsageStatsManager::class.java)!!
            val now = System.currentTimeMillis()
            // The window is 28 × 86,400,000 ms = 2,419,200,000 ms before now.
            val stats = usm.queryAndAggregateUsageStats(now - 28L * 86_400_000L, now)
            stats[pkg]?.totalTimeInForeground ?: 0L
        }
    } catch (e: Throwable) { 0L }
}
