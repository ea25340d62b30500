/*
 * Checks that a "flight" push with event "landed", handed directly to CercaMessagingService, posts
 * exactly one notification. Its title uses the member's name, and its text turns the destination
 * airport code into a city name.
 */
package com.pelrolin.cerca.family

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlightPushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun landedPushPostsItsNotificationWithTheCityFromTheAirports() {
        val push = RemoteMessage.Builder("cerca@fcm").setData(mapOf(
            "kind" to "flight", "event" to "landed", "name" to "Ana", "from" to "LPA", "to" to "MAD", "hex" to "3c6444")).build()
        Robolectric.buildService(CercaMessagingService::class.java).create().get().onMessageReceived(push)

        // single() fails if the service posted no notification or more than one.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("El avión de Ana ha aterrizado", n.extras.getString(Notification.EXTRA_TITLE))
        // MAD is not in the curated names: its city comes from assets/airports.json.
        assertEquals("Ha aterrizado en Madrid (MAD).", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
