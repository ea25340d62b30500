package com.pelrolin.cerca.ui

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelrolin.cerca.R
import com.pelrolin.cerca.service.RingHelper

/**
 * Pantalla de alarma que avisa que alguien te busca:
 *  - se muestra sobre la pantalla de bloqueo
 *  - enciende la pantalla y la mantiene encendida
 *  - el botón "Apagar" detiene el sonido y cierra la vista.
 */
class AlarmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27+ uses the activity methods. Older versions need the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(KEYGUARD_SERVICE) as KeyguardManager)
                .requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // Added on every API level, because the O_MR1 branch sets no window flags.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_alarm)
        // A missing extra shows "Alguien".
        val fromName = intent?.getStringExtra(EXTRA_FROM_NAME) ?: "Alguien"
        findViewById<TextView>(R.id.alarm_title).text = "$fromName te busca"

        findViewById<Button>(R.id.btn_silence).setOnClickListener {
            RingHelper.stopRinging(applicationContext)
            // finishAndRemoveTask also drops the task from recents. Stopping the ringing first
            // keeps sound from outliving the screen.
            finishAndRemoveTask()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() current when an alarm arrives while this screen is already shown. The
        // title switches to the newest caller.
        setIntent(intent)
        val fromName = intent.getStringExtra(EXTRA_FROM_NAME) ?: "Alguien"
        findViewById<TextView>(R.id.alarm_title).text = "$fromName te busca"
    }

    override fun onBackPressed() {
        // No dejar salir con el back: solo el botón Apagar cierra esta
        // vista — igual que una alarma real no se cierra con el botón "atrás".
    }

    companion object {
        const val EXTRA_FROM_NAME = "from_name"
    }
}
