package com.pelrolin.cerca.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.assistant.RssModule
import com.pelrolin.cerca.family.CercaIdentityStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pestaña «Noticias»: los últimos titulares de Lector; al tocar uno se abre su enlace. */
class NewsFragment : Fragment() {

    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val k = CalmaTheme
        list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // La pestaña deja su propio aire bajo la barra del shell.
            val bottom = (activity as? HomeActivity)?.bottomInsetPx() ?: 0
            setPadding(k.dp(ctx, 16), k.dp(ctx, 8), k.dp(ctx, 16), k.dp(ctx, 16) + bottom)
        }
        return ScrollView(ctx).apply { setBackgroundColor(k.bg); clipToPadding = false; addView(list) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val token = CercaIdentityStore.identity.value?.token
        if (token == null) { message("Inicia sesión en Cerca para ver las noticias."); return }
        message("Cargando titulares…")
        viewLifecycleOwner.lifecycleScope.launch {
            // latestItems bloquea (red), así que va en IO.
            val items = withContext(Dispatchers.IO) { RssModule.latestItems(token, 30) }
            list.removeAllViews()
            when {
                items == null -> message("No se han podido leer las noticias.")
                items.isEmpty() -> message("No hay titulares. Sigue webs desde Lector.")
                else -> items.forEach(::addRow)
            }
            addOpenLector()
        }
    }

    private fun message(text: String) {
        list.removeAllViews()
        list.addView(CalmaTheme.text(requireContext(), text, 14f, CalmaTheme.mutedFg).apply {
            setPadding(0, CalmaTheme.dp(context, 16), 0, CalmaTheme.dp(context, 16))
        })
    }

    private fun addRow(item: RssModule.NewsItem) {
        val ctx = requireContext()
        val k = CalmaTheme
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(k.dp(ctx, 16), k.dp(ctx, 14), k.dp(ctx, 16), k.dp(ctx, 14))
            background = k.card(ctx, 18f)
            isClickable = true
            setOnClickListener {
                if (item.link.isNotBlank()) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.link))) }
            }
        }
        row.addView(k.text(ctx, item.title, 15.5f, k.fg, 700))
        val ago = if (item.publishedMs > 0) DateUtils.getRelativeTimeSpanString(item.publishedMs).toString() else ""
        val meta = listOf(item.source, ago).filter { it.isNotBlank() }.joinToString(" · ")
        if (meta.isNotEmpty()) row.addView(k.text(ctx, meta, 12.5f, k.mutedFg, 600), LinearLayout.LayoutParams(-2, -2).apply {
            topMargin = k.dp(ctx, 4)
        })
        list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = k.dp(ctx, 10) })
    }

    private fun addOpenLector() {
        val ctx = requireContext()
        val b: TextView = CalmaTheme.text(ctx, "Abrir Lector", 14f, CalmaTheme.primary, 700).apply {
            setPadding(0, CalmaTheme.dp(ctx, 8), 0, CalmaTheme.dp(ctx, 8))
            setOnClickListener { RssModule.openApp(ctx) }
        }
        list.addView(b)
    }
}
