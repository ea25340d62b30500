package com.pelrolin.cerca.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.NotificationCenter

/**
 * Pantalla "Avisos": lista los avisos guardados en NotificationCenter.
 *
 * Al tocar uno que tiene círculo se abre el Self-Hub de ese círculo y, si el
 * aviso trae acción, se dispara.
 */
class AvisosFragment : Fragment(R.layout.fragment_avisos) {

    private lateinit var adapter: AvisosAdapter
    private lateinit var recycler: RecyclerView
    private lateinit var empty: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.avisos_recycler)
        empty = view.findViewById(R.id.avisos_empty)

        // Modo CALMA: fondo y márgenes propios; el adaptador recibe la marca.
        val calma = LookStore.isCalma(requireContext())
        adapter = AvisosAdapter(
            onClick     = ::onAvisoClick,
            onLongClick = ::onAvisoLongClick,
            calma       = calma
        )
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        if (LookStore.isCalma(requireContext())) {
            val ctx = requireContext()
            view.setBackgroundColor(CalmaTheme.bg)
            recycler.setPadding(
                CalmaTheme.dp(ctx, 16), CalmaTheme.dp(ctx, 4),
                CalmaTheme.dp(ctx, 16), CalmaTheme.dp(ctx, 24)
            )
            // Lets items scroll through the 24dp bottom padding instead of being clipped at it.
            recycler.clipToPadding = false
        }
        refresh()
    }

    /**
     * Safe to call refresh here because onViewCreated always runs before onResume, so the lateinit
     * views and adapter are set.
     */
    override fun onResume() {
        super.onResume()
        // Al volver a la pantalla re-leemos la bandeja.
        refresh()
    }

    private fun refresh() {
        val avisos = NotificationCenter.listAll(requireContext())
        adapter.submit(avisos)
        // The empty view and the list are never visible together.
        empty.visibility = if (avisos.isEmpty()) View.VISIBLE else View.GONE
        recycler.visibility = if (avisos.isEmpty()) View.GONE else View.VISIBLE
        NotificationCenter.refreshUnread(requireContext())
    }

    private fun onAvisoClick(a: NotificationCenter.Aviso) {
        // The aviso is marked read even when it has no circle and nothing opens.
        NotificationCenter.markRead(requireContext(), a.id)
        // Abre el Self-Hub del círculo y, si hay acción, la dispara.
        // Si el aviso no tiene círculo, no abrimos nada.
        val circleId = a.circleId
        val deep = a.deepLink
        if (circleId != null) {
            val i = Intent(requireContext(), SelfChatActivity::class.java)
                .putExtra("self_circle_id", circleId)
                .putExtra("self_circle_name", "")
            // The autorun extra is added only for a non-blank deep link; otherwise the Self-Hub
            // opens with no action.
            if (!deep.isNullOrBlank()) i.putExtra("self_autorun", deep)
            startActivity(i)
        }
        refresh()
    }

    private fun onAvisoLongClick(a: NotificationCenter.Aviso): Boolean {
        AlertDialog.Builder(requireContext())
            .setTitle(a.title)
            .setItems(arrayOf("Marcar leído", "Borrar", "Cancelar")) { _, which ->
                when (which) {
                    0 -> NotificationCenter.markRead(requireContext(), a.id)
                    1 -> NotificationCenter.delete(requireContext(), a.id)
                }
                // Runs for every choice, including "Cancelar" (index 2), which changes nothing.
                refresh()
            }
            .show()
        // Returning true consumes the long press.
        return true
    }
}
