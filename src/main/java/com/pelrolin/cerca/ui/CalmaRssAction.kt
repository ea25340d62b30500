package com.pelrolin.cerca.ui

import android.content.Context

import com.pelrolin.cerca.assistant.RssModule

/** Acción RSS del modo calma: abre la app del módulo RSS. */
internal class CalmaRssAction(private val ctx: Context) : () -> Unit {
    /**
     * Same target as the classic-mode RSS chip; both only call RssModule.
     */
    override fun invoke() {
        RssModule.openApp(ctx)
    }
}
