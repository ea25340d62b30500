/*
 * Builds a bottom-sheet dialog for editing a geofence place. It holds a drag handle and title, a
 * fixed osmdroid mini-map with a circle sized by the form's radius slider, the caller's form moved
 * in and restyled, Cancel and Save pills, and an optional confirmed delete link. show() builds the
 * views inside a NestedScrollView and links the slider to the circle and the zoom. styleForm
 * styles the form's direct children and passes nested groups to styleRow and switches to
 * styleSwitch. onSave and onDelete run before the sheet is dismissed.
 */
package com.pelrolin.cerca.ui

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import com.pelrolin.cerca.R

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polygon

/** Ficha de geovalla al estilo calma: contenedor de detalle, mini-mapa con el círculo dibujado
 *  (el radio se ve y se mueve en vivo al arrastrar el slider), form renovado y acción destructiva. */
object CalmaPlaceSheet {

    /**
     * The form must contain a Slider with id slider_radius, because its value is read straight
     * away as the circle radius in meters. The form is detached from any current parent before it
     * is added here.
     */
    fun show(
        act: AppCompatActivity,
        title: String,
        form: View,
        lat: Double,
        lng: Double,
        onSave: () -> Unit,
        onDelete: (() -> Unit)? = null,
    ) {
        val ctx = act
        val dp = { v: Int -> CalmaTheme.dp(ctx, v) }
        val sheet = BottomSheetDialog(act)

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(20))
        }
        // This is the drag handle, 40×5 dp; a 999 corner radius exceeds half its height, so the
        // ends come out fully round.
        root.addView(View(ctx).apply { background = CalmaTheme.rounded(ctx, CalmaTheme.border, 999f) },
            LinearLayout.LayoutParams(dp(40), dp(5)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(16) })

        root.addView(CalmaTheme.text(ctx, title, 24f, CalmaTheme.fg, 800).apply { letterSpacing = -0.02f })

        // --- Mini-mapa con la burbuja (recoloreada, sin gestos, slider = su radio) ---
        val slider = form.findViewById<Slider>(R.id.slider_radius)
        // clipToOutline clips the map to the background's outline, so the map's corners follow the
        // card's rounding.
        val mapBox = FrameLayout(ctx).apply {
            background = CalmaTheme.card(ctx, 22f, CalmaTheme.muted)
            clipToOutline = true
        }
        val center = GeoPoint(lat, lng)
        // The touch listener returns true for every event, so pans and pinches never reach the
        // map; together with the disabled controls, this keeps the view fixed on center.
        val mv = MapView(ctx).apply {
            setMultiTouchControls(false); setBuiltInZoomControls(false)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setOnTouchListener { _, _ -> true } // mini-mapa fijo
            controller.setZoom(16.5); controller.setCenter(center)
        }
        // The circle starts from the slider's value at open time; the click listener returning
        // true marks taps on the polygon as handled.
        val ring = Polygon(mv).apply {
            points = Polygon.pointsAsCircle(center, slider.value.toDouble())
            fillPaint.color = 0x33004B59; outlinePaint.color = CalmaTheme.primary
            outlinePaint.strokeWidth = dp(2).toFloat()
            setOnClickListener { _, _, _ -> true }
        }
        mv.overlays.add(ring)
        mapBox.addView(mv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // pin central sobre el mapa
        mapBox.addView(FrameLayout(ctx).apply {
            background = CalmaTheme.oval(CalmaTheme.card); CalmaTheme.elevate(this, 4f)
            addView(CalmaTheme.icon(ctx, R.drawable.ms_location_on, CalmaTheme.primary, 22),
                FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        }, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        // -1 is MATCH_PARENT, so the map box spans the sheet width at a fixed 150 dp height.
        root.addView(mapBox, LinearLayout.LayoutParams(-1, dp(150)).apply { topMargin = dp(16); bottomMargin = dp(6) })

        // Larger radii zoom out so the circle fits: r=400 gives 15.0, r=300 gives 16.0 (the test
        // is strictly greater), r=200 gives 16.0, and r=100 gives 16.8.
        fun zoomFor(r: Float) = mv.controller.setZoom(when {
            r > 300f -> 15.0; r > 150f -> 16.0; else -> 16.8
        })
        // This replaces the 16.5 set at construction, so the first frame already matches the
        // radius.
        zoomFor(slider.value)
        // Each slider move rebuilds the circle's points and re-picks the zoom; invalidate()
        // redraws the map with the new ring.
        slider.addOnChangeListener { _, v, _ ->
            ring.points = Polygon.pointsAsCircle(center, v.toDouble()); zoomFor(v); mv.invalidate()
        }

        // --- Form recoloreado y reubicado ---
        styleForm(form)
        (form.parent as? ViewGroup)?.removeView(form)
        // A View that still has a parent cannot be added elsewhere, hence the removeView just
        // before this.
        root.addView(form)

        // --- Acciones ---
        val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Both pills get weight 1 and width 0, so they split the row equally; Cancel only
        // dismisses, while Save runs onSave first and then dismisses.
        actions.addView(pill(ctx, "Cancelar", CalmaTheme.secondary, CalmaTheme.secondaryFg) { sheet.dismiss() },
            LinearLayout.LayoutParams(0, dp(54), 1f).apply { rightMargin = dp(10) })
        actions.addView(pill(ctx, "Guardar", CalmaTheme.primary, CalmaTheme.primaryFg) { onSave(); sheet.dismiss() },
            LinearLayout.LayoutParams(0, dp(54), 1f))
        root.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })

        // The delete link exists only when onDelete is given, and onDelete runs only after the
        // user confirms in the AlertDialog.
        if (onDelete != null) {
            root.addView(CalmaTheme.text(ctx, "Borrar este lugar", 14.5f, CalmaTheme.coral, 700).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(4)); isClickable = true
                setOnClickListener {
                    AlertDialog.Builder(act).setTitle("¿Borrar «$title»?")
                        .setMessage("Se borra el lugar y deja de avisar al llegar o salir.")
                        .setPositiveButton("Borrar") { _, _ -> onDelete(); sheet.dismiss() }
                        .setNegativeButton("Cancelar", null).show()
                }
            }, LinearLayout.LayoutParams(-1, -2))
        }

        val scroll = NestedScrollView(ctx).apply {
            background = GradientDrawable().apply {
                setColor(CalmaTheme.bg)
                // cornerRadii takes x/y pairs clockwise from top-left, so only the two top corners
                // get 28 dp and the bottom stays square.
                val r = dp(28).toFloat(); cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
            addView(root)
        }
        sheet.setContentView(scroll)
        // The container must exist before it can be changed, so this waits for show. Clearing its
        // color lets the scroll view's rounded background show; expanded plus skipCollapsed opens
        // the sheet fully and skips the collapsed state when it is dragged down.
        sheet.setOnShowListener {
            val bs = sheet.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bs?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            bs?.let { BottomSheetBehavior.from(it).apply { state = BottomSheetBehavior.STATE_EXPANDED; skipCollapsed = true } }
        }
        // The map view is torn down each time the sheet closes, whether by Cancel, Save, delete or
        // swipe.
        sheet.setOnDismissListener { mv.onDetach() }
        sheet.show()
    }

    /**
     * This builds a fully rounded, centered, clickable label that runs click on tap.
     */
    private fun pill(ctx: AppCompatActivity, label: String, bg: Int, fg: Int, click: () -> Unit): TextView =
        CalmaTheme.text(ctx, label, 15.5f, fg, 700).apply {
            gravity = Gravity.CENTER; background = CalmaTheme.rounded(ctx, bg, 999f); isClickable = true
            setOnClickListener { click() }
        }

    /** Recolorea el form original con la paleta calma sin cambiar sus ids. */
    private fun styleForm(form: View) {
        val ctx = form.context
        val dp = { v: Int -> CalmaTheme.dp(ctx, v) }
        form.setPadding(0, dp(4), 0, 0)
        // walk visits only the direct children of the form and never recurses; a nested group is
        // handed to styleRow, which also goes just one level deep.
        fun walk(g: ViewGroup) {
            for (i in 0 until g.childCount) {
                // Branch order matters. SwitchMaterial is a TextView subclass and TextInputLayout
                // is a ViewGroup, so each must be matched before the general branch. Every styled
                // child's layoutParams must be MarginLayoutParams for the margin casts.
                when (val v = g.getChildAt(i)) {
                    is TextInputLayout -> {
                        v.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
                        v.setBoxCornerRadii(dp(16).toFloat(), dp(16).toFloat(), dp(16).toFloat(), dp(16).toFloat())
                        v.setBoxBackgroundColor(CalmaTheme.card)
                        v.setBoxStrokeColor(CalmaTheme.primary)
                        v.setHintTextColor(ColorStateList.valueOf(CalmaTheme.primary))
                        v.editText?.typeface = CalmaTheme.sans(ctx, 600)
                        (v.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(10)
                    }
                    is SwitchMaterial -> {
                        styleSwitch(v)
                        v.background = CalmaTheme.card(ctx, 18f)
                        v.setPadding(dp(16), dp(14), dp(14), dp(14))
                        (v.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(12)
                        // Only the switch with id switch_notify is relabeled; other switches keep
                        // their text but get the same styling.
                        if (v.id == R.id.switch_notify) v.text = "Avisar al llegar y salir\n(aprende su huella Wi-Fi)"
                    }
                    is TextView -> {
                        // etiqueta cruda → etiqueta de sección
                        if (v.text == "Radio de la burbuja") v.text = "Radio de la geovalla"
                        // This applies to every plain TextView directly in the form, after the
                        // optional relabel above.
                        v.setTextColor(CalmaTheme.mutedFg); v.typeface = CalmaTheme.sans(ctx, 700); v.textSize = 13f
                        (v.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(16)
                    }
                    is ViewGroup -> styleRow(v)
                }
            }
        }
        walk(form as ViewGroup)
    }

    private fun styleRow(row: ViewGroup) {
        val ctx = row.context
        // MaterialButton extends TextView, so its branch must precede the TextView branch or
        // buttons would get label styling.
        for (i in 0 until row.childCount) when (val v = row.getChildAt(i)) {
            is Slider -> {
                v.trackActiveTintList = ColorStateList.valueOf(CalmaTheme.primary)
                v.trackInactiveTintList = ColorStateList.valueOf(CalmaTheme.border)
                v.thumbTintList = ColorStateList.valueOf(CalmaTheme.primary)
                v.haloTintList = ColorStateList.valueOf(0x22004B59)
                // Color 0 is fully transparent, which hides the step tick marks on both sides of
                // the thumb.
                v.tickActiveTintList = ColorStateList.valueOf(0); v.tickInactiveTintList = ColorStateList.valueOf(0)
            }
            is MaterialButton -> {
                v.cornerRadius = CalmaTheme.dp(ctx, 999)
                v.strokeColor = ColorStateList.valueOf(CalmaTheme.border)
                v.setTextColor(CalmaTheme.fg); v.typeface = CalmaTheme.sans(ctx, 700); v.isAllCaps = false
                v.rippleColor = ColorStateList.valueOf(0x1A004B59)
            }
            is ImageView -> v.setColorFilter(CalmaTheme.primary)
            is TextView -> {
                // The radius readout (label_radius) gets primary color and the mono face at 15 sp;
                // every other row label gets muted 13.5 sp.
                if (v.id == R.id.label_radius) { v.setTextColor(CalmaTheme.primary); v.typeface = CalmaTheme.mono(ctx, true); v.textSize = 15f }
                else { v.setTextColor(CalmaTheme.mutedFg); v.typeface = CalmaTheme.sans(ctx, 600); v.textSize = 13.5f }
            }
        }
    }

    private fun styleSwitch(s: SwitchMaterial) {
        val ctx = s.context
        // The first matching state wins. A checked switch matches the first entry (thumb
        // primaryFg, track primary); the empty set matches any other state (thumb card, track
        // border).
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        s.thumbTintList = ColorStateList(states, intArrayOf(CalmaTheme.primaryFg, CalmaTheme.card))
        s.trackTintList = ColorStateList(states, intArrayOf(CalmaTheme.primary, CalmaTheme.border))
        s.typeface = CalmaTheme.sans(ctx, 700); s.setTextColor(CalmaTheme.fg); s.textSize = 14.5f
    }
}
