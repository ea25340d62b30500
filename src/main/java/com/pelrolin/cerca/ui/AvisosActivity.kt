/*
 * Shows the inbox of notices in its own screen, with a toolbar back arrow that closes it. When the
 * calm look is active, it also adds a page header whose action marks every notice read.
 */
package com.pelrolin.cerca.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelrolin.cerca.R

/**
 * Pantalla dedicada de la bandeja de avisos; aloja el `AvisosFragment`.
 */
class AvisosActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avisos)
        findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // Without the calm look, only the plain toolbar is shown and there is no mark-all-read
        // action.
        if (LookStore.isCalma(this)) {
            CalmaTheme.pageHeader(
                this, findViewById(R.id.toolbar),
                "Tu bandeja", "Avisos",
                Triple(R.drawable.ms_check, "Marcar todo como leído") {
                    com.pelrolin.cerca.assistant.NotificationCenter.markAllRead(this)
                    // Refresca la lista tras marcar todo como leído
                    (supportFragmentManager.findFragmentById(R.id.host) as? AvisosFragment)?.onResume()
                },
            )
        }
    }
}
