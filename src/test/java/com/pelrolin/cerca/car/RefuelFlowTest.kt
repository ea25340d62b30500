package com.pelrolin.cerca.car

import android.content.Intent
import android.os.Looper
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.ScreenManager
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.signin.InputSignInMethod
import androidx.car.app.model.signin.SignInTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.Lifecycle
import com.pelrolin.cerca.assistant.CocheStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RefuelFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val done = object : OnDoneCallback {}

    @Test fun refuelEnteredInTheCarIsSavedForTheChosenCar() {
        CocheStore.save(app, "c1", listOf(
            CocheStore.Vehicle("v1", "Ibiza", "Seat", 2018, 80_000, 0L, 0L, CocheStore.FuelType.GASOLINA, isActive = true),
            CocheStore.Vehicle("v2", "León", "Seat", 2020, 50_000, 0L, 0L, CocheStore.FuelType.DIESEL)))
        val car = TestCarContext.createCarContext(app)
        car.updateHandshakeInfo(HandshakeInfo("test.host", CarAppApiLevels.LEVEL_3))
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED   // the host shows the app
        SessionController(CercaCarAppService().onCreateSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        shadowOf(Looper.getMainLooper()).idle()
        val screens = car.getCarService(ScreenManager::class.java)
        fun tap(title: String) = (screens.top.onGetTemplate() as ListTemplate).singleList!!.items
            .filterIsInstance<Row>().first { it.title.toString() == title }.onClickDelegate!!.sendClick(done)
            .also { shadowOf(Looper.getMainLooper()).idle() }
        fun type(text: String) = ((screens.top.onGetTemplate() as SignInTemplate).signInMethod as InputSignInMethod)
            .inputCallbackDelegate.sendInputSubmitted(text, done).also { shadowOf(Looper.getMainLooper()).idle() }

        tap("Apuntar repostaje")
        tap("León")
        type("120")      // last three digits of the odometer: 50.120 km
        type("4000")     // 40,00 l
        type("1500")     // 1,500 €/l
        (screens.top.onGetTemplate() as MessageTemplate).actions.first { it.title.toString() == "Guardar" }
            .onClickDelegate!!.sendClick(done)

        val saved = CocheStore.refuelsFor(app, "c1", "v2").single()
        assertEquals(listOf(50_120, 40.0, 60.0, CocheStore.FuelType.DIESEL),
            listOf(saved.km, saved.liters, saved.euros, saved.fuelType))
        assertEquals(emptyList<CocheStore.Refuel>(), CocheStore.refuelsFor(app, "c1", "v1"))
        assertEquals("Guardado: 60,00 €", (screens.top.onGetTemplate() as MessageTemplate).title.toString())
    }
}
