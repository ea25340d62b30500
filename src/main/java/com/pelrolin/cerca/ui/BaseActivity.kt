package com.pelrolin.cerca.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Base de las pantallas del asistente: lo que comparten sus ayudantes. */
open class BaseActivity : AppCompatActivity() {
    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
