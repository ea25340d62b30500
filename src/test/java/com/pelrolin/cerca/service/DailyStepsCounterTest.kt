/*
 * Checks how DailyStepsCounter turns TYPE_STEP_COUNTER readings into the day's steps. Readings are
 * fed through a shadow SensorManager after the goal is cached and the counter initialised. The
 * first reading becomes the base, and later readings add their difference. A reading lower than
 * the last one counts as a reboot and adds its own value. Crossing the goal posts one notification
 * only.
 */
package com.pelrolin.cerca.service

import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class DailyStepsCounterTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun stepCounterEventsRaiseTheDaysStepsAndTheGoalPostsOneNotification() {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sm).addSensor(sensor)
        // The goal is cached before init, so the 100-step goal is in place when the first readings
        // arrive. It is crossed at reading 5,120 (120 steps).
        DailyStepsCounter.setCachedGoal(ctx, 100)
        DailyStepsCounter.init(ctx)
        // The sensor counts since boot: the first reading is the day's base.
        for (counter in listOf(5_000f, 5_060f, 5_120f, 5_150f)) {
            shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(counter)).build())
        }
        // 5,150 − 5,000 = 150.
        assertEquals(150, DailyStepsCounter.steps.value)
        // Each reboot restarts the counter at zero; the steps before it stay in the day.
        for (counter in listOf(100f, 300f, 50f)) {
            shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(counter)).build())
        }
        // 100 is below 5,150, so it counts as a reboot: 150 + 100 = 250. Then 300 adds 200 for
        // 450. Then 50 is below 300, another reboot: 450 + 50 = 500.
        assertEquals(500, DailyStepsCounter.steps.value)
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one title: passing the goal again in later readings must not post a second
        // notification.
        assertEquals(listOf("🎉 ¡Meta diaria cumplida!"), posted.map { it.extras.getCharSequence("android.title")?.toString() })
    }
}
