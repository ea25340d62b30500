package com.pelrolin.cerca.ui

import android.content.Context

import com.pelrolin.cerca.assistant.RssModule

/** Chip RSS del modo clásico: abre la app del módulo RSS. */
internal class ClassicRssAction(private val ctx: Context) : () -> Unit {
    /**
     * Behaves exactly like CalmaRssAction; only the mode that uses it differs.
     */
    override fun invoke() {
        RssModule.openApp(ctx)
    }
}
