/*
 * Saves a daily step goal through FitProfileActivity and checks that UserProfileDao returns it.
 * The save happens asynchronously, so the test alternates idling the main looper with a DAO read
 * until the goal appears or 10 s pass; on timeout the goal stays null and the assertion fails.
 */
package com.pelrolin.cerca.ui

import android.widget.EditText
import com.google.android.material.button.MaterialButton
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FitProfileActivityTest {

    /** The row the screen saves is the one UserProfileDao reads back. */
    @Test
    fun savedProfileIsReadBackByTheDao() {
        val act = Robolectric.buildActivity(FitProfileActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.input_goal).setText("12000")
        act.findViewById<MaterialButton>(R.id.btn_save).performClick()
        val dao = ParkingDatabase.get(RuntimeEnvironment.getApplication()).userProfileDao()
        val end = System.currentTimeMillis() + 10_000
        var goal: Int? = null
        while (goal == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // The query runs on Dispatchers.IO because Room rejects database access on the main
            // thread by default.
            goal = runBlocking { withContext(Dispatchers.IO) { dao.get() } }?.dailyStepGoal
        }
        assertEquals(12_000, goal)
    }
}
