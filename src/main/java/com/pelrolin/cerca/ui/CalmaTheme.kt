package com.pelrolin.cerca.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.pelrolin.cerca.R
import java.util.Locale

/**
 * Aspecto «Calma»: paleta (los mismos valores que R.color.calma_*), tipografías
 * Manrope / JetBrains Mono y las piezas con las que se construyen sus pantallas.
 */
object CalmaTheme {
    val bg = 0xFFF6F1E7.toInt()
    val fg = 0xFF1E2A2E.toInt()
    val card = 0xFFFFFFFF.toInt()
    val muted = 0xFFECE6DA.toInt()
    val mutedFg = 0xFF66706F.toInt()
    val border = 0xFFDDD5C7.toInt()
    val primary = 0xFF004B59.toInt()
    val primaryDark = 0xFF00323C.toInt()
    val primaryFg = 0xFFFBF8F1.toInt()
    val accent = 0xFFD7EAE6.toInt()
    val accentFg = 0xFF003A45.toInt()
    val secondary = 0xFFE8E0D0.toInt()
    val secondaryFg = 0xFF1E2A2E.toInt()
    val coral = 0xFFF57050.toInt()

    /** Colores de persona (R.color.calma_p1..p4). */
    private val palette = intArrayOf(0xFF2F80ED.toInt(), 0xFFF2994A.toInt(), 0xFF27AE60.toInt(), 0xFF9B51E0.toInt())
    private const val PREFS_COLORS = "cerca_calma_colors"
    private val fonts = mutableMapOf<Int, Typeface>()

    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
    fun dpF(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density

    private fun font(ctx: Context, res: Int): Typeface =
        fonts.getOrPut(res) { ResourcesCompat.getFont(ctx, res) ?: Typeface.DEFAULT }

    /** Manrope por peso: 400, 500, 600, 700 u 800. */
    fun sans(ctx: Context, weight: Int): Typeface = font(ctx, when {
        weight >= 800 -> R.font.manrope_extrabold
        weight >= 700 -> R.font.manrope_bold
        weight >= 600 -> R.font.manrope_semibold
        weight >= 500 -> R.font.manrope
        else -> R.font.manrope_regular
    })

    fun mono(ctx: Context, bold: Boolean): Typeface = font(ctx, if (bold) R.font.jbmono_bold else R.font.jbmono)

    fun text(ctx: Context, text: CharSequence, sizeSp: Float, color: Int, weight: Int = 400, mono: Boolean = false): TextView =
        TextView(ctx).apply {
            this.text = text; textSize = sizeSp; setTextColor(color)
            typeface = if (mono) this@CalmaTheme.mono(ctx, weight >= 600) else sans(ctx, weight)
        }

    /** Etiqueta pequeña en mayúsculas sobre un título. */
    fun overline(ctx: Context, text: CharSequence): TextView =
        text(ctx, text.toString().uppercase(Locale("es", "ES")), 11.5f, mutedFg, 700).apply { letterSpacing = 0.1f }

    fun icon(ctx: Context, @DrawableRes res: Int, tint: Int, sizeDp: Int): ImageView = ImageView(ctx).apply {
        setImageResource(res); imageTintList = ColorStateList.valueOf(tint)
        minimumWidth = dp(ctx, sizeDp); minimumHeight = dp(ctx, sizeDp)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /** Contador coral redondo (avisos). */
    fun countBadge(ctx: Context, n: Int): TextView = text(ctx, n.toString(), 10.5f, card, 800).apply {
        gravity = Gravity.CENTER; background = rounded(ctx, coral, 999f)
        minWidth = dp(ctx, 18); minHeight = dp(ctx, 18); setPadding(dp(ctx, 5), 0, dp(ctx, 5), 0)
    }

    fun rounded(ctx: Context, color: Int, radiusDp: Float, strokeColor: Int? = null): Drawable = GradientDrawable().apply {
        setColor(color); cornerRadius = dpF(ctx, radiusDp)
        if (strokeColor != null) setStroke(dp(ctx, 1), strokeColor)
    }

    /** Tarjeta: las blancas llevan un borde sutil. */
    fun card(ctx: Context, radiusDp: Float, color: Int = card): Drawable =
        rounded(ctx, color, radiusDp, if (color == card) border else null)

    fun oval(color: Int, strokePx: Int = 0, strokeColor: Int = card): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(color)
        if (strokePx > 0) setStroke(strokePx, strokeColor)
    }

    fun elevate(view: View, dp: Float) {
        view.elevation = dp * view.resources.displayMetrics.density
    }

    /** Círculo de color con las iniciales del nombre (tantas como [letters]). */
    fun avatar(ctx: Context, name: String, color: Int, sizeDp: Int, letters: Int = 1): TextView {
        val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .take(letters).joinToString("") { it.take(1).uppercase(Locale("es", "ES")) }
        return text(ctx, initials, sizeDp * 0.38f, card, 800).apply {
            gravity = Gravity.CENTER; background = oval(color)
        }
    }

    /** Color estable de una persona: el que le tocó al registrar el círculo, o uno por hash. */
    fun colorForDevice(ctx: Context, deviceId: String): Int {
        val i = ctx.getSharedPreferences(PREFS_COLORS, Context.MODE_PRIVATE).getInt(deviceId, -1)
        return palette[if (i >= 0) i % palette.size else (deviceId.hashCode() and 0x7fffffff) % palette.size]
    }

    /** Da a cada miembro nuevo el color de la paleta menos usado, para que no se repitan. */
    fun registerMembers(ctx: Context, deviceIds: List<String>) {
        val p = ctx.getSharedPreferences(PREFS_COLORS, Context.MODE_PRIVATE)
        val used = IntArray(palette.size)
        deviceIds.forEach { id -> p.getInt(id, -1).takeIf { it >= 0 }?.let { used[it % palette.size]++ } }
        val e = p.edit()
        for (id in deviceIds.distinct()) {
            if (p.contains(id)) continue
            val i = used.indices.minByOrNull { used[it] } ?: 0
            used[i]++; e.putInt(id, i)
        }
        e.apply()
    }

    /**
     * Cabecera de página: overline, título grande y acciones redondas (con tag "action").
     * Va justo debajo de la toolbar, que queda como barra de vuelta sin título.
     */
    fun pageHeader(
        act: AppCompatActivity, toolbar: MaterialToolbar, overline: String, title: String,
        vararg actions: Triple<Int, String, () -> Unit>,
    ): Pair<View, TextView> {
        toolbar.title = ""; toolbar.setBackgroundColor(bg)
        toolbar.navigationIcon?.mutate()?.setTint(fg)
        (toolbar.parent as? View)?.setBackgroundColor(bg)
        val header = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(act, 20), dp(act, 4), dp(act, 16), dp(act, 10)); setBackgroundColor(bg)
        }
        val titleView = text(act, title, 28f, fg, 800).apply { letterSpacing = -0.02f }
        header.addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(this@CalmaTheme.overline(act, overline)); addView(titleView)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        for ((res, label, onClick) in actions) {
            val b = FrameLayout(act).apply {
                tag = "action"; contentDescription = label; isClickable = true
                background = oval(card); elevate(this, 2f)
                setOnClickListener { onClick() }
                addView(icon(act, res, fg, 22), FrameLayout.LayoutParams(dp(act, 22), dp(act, 22), Gravity.CENTER))
            }
            header.addView(b, LinearLayout.LayoutParams(dp(act, 44), dp(act, 44)).apply { leftMargin = dp(act, 8) })
        }
        val parent = toolbar.parent
        if (parent is LinearLayout) {
            parent.addView(header, parent.indexOfChild(toolbar) + 1, LinearLayout.LayoutParams(-1, -2))
        } else {
            // Otros contenedores (p. ej. ConstraintLayout): la cabecera va dentro de la
            // toolbar, que crece para alojarla y empuja lo que cuelga de ella.
            toolbar.layoutParams = toolbar.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            toolbar.addView(header, androidx.appcompat.widget.Toolbar.LayoutParams(-1, -2))
        }
        return header to titleView
    }

    /** Selector segmentado de pastillas; [scroll] lo mete en un scroll horizontal. */
    fun segmented(ctx: Context, labels: List<String>, start: Int, scroll: Boolean, onSelect: (Int) -> Unit): View {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(ctx, muted, 999f); setPadding(dp(ctx, 4), dp(ctx, 4), dp(ctx, 4), dp(ctx, 4))
        }
        val pills = labels.map { text(ctx, it, 13.5f, mutedFg, 700).apply {
            gravity = Gravity.CENTER; setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8)); isClickable = true
        } }
        fun select(i: Int) = pills.forEachIndexed { j, p ->
            p.background = if (i == j) card(ctx, 999f) else null
            p.setTextColor(if (i == j) fg else mutedFg)
        }
        pills.forEachIndexed { i, p ->
            row.addView(p)
            p.setOnClickListener { select(i); onSelect(i) }
        }
        select(start)
        if (!scroll) return row
        return HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(row) }
    }

    /** Repinta con Calma una vista inflada del aspecto clásico. */
    fun styleViewTree(view: View) {
        val ctx = view.context
        when (view) {
            is Chip -> styleChip(view)
            is MaterialButton -> {
                view.typeface = sans(ctx, 700); view.isAllCaps = false; view.cornerRadius = dp(ctx, 999)
            }
            is TextView -> view.typeface = sans(ctx, if (view.typeface?.isBold == true) 700 else 500)
            is CardView -> {
                view.setCardBackgroundColor(card); view.radius = dpF(ctx, 22f); view.cardElevation = dpF(ctx, 1.5f)
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) styleViewTree(view.getChildAt(i))
    }

    fun styleChip(chip: Chip) {
        val ctx = chip.context
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        chip.chipBackgroundColor = ColorStateList(states, intArrayOf(primary, muted))
        chip.setTextColor(ColorStateList(states, intArrayOf(primaryFg, fg)))
        chip.chipStrokeWidth = 0f
        chip.chipCornerRadius = dpF(ctx, 999f)
        chip.isCheckedIconVisible = false
        chip.typeface = sans(ctx, 600)
    }
}
