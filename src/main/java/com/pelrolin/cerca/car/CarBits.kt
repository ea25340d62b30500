package com.pelrolin.cerca.car

import android.content.Intent
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat
import java.util.Locale

/** Piezas comunes de las pantallas del coche: iconos, navegar, cifras en español y avisos. */
object CarBits {
    private val ES = Locale("es", "ES")

    fun icon(ctx: CarContext, @DrawableRes res: Int): CarIcon =
        CarIcon.Builder(IconCompat.createWithResource(ctx, res)).build()

    /** Pide al coche que navegue hasta el punto con su app de navegación. */
    fun navigate(ctx: CarContext, lat: Double, lng: Double) =
        ctx.startCarApp(Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:$lat,$lng")))

    fun dec(v: Double, decimals: Int) = "%.${decimals}f".format(ES, v)

    fun km(n: Int) = "%,d".format(ES, n)

    fun toast(ctx: CarContext, msg: String) = CarToast.makeText(ctx, msg, CarToast.LENGTH_LONG).show()
}
