/*
 * Turns each activity-transition event from Play services into a separate DetectionService start,
 * passing activity type, transition type and elapsed-realtime nanoseconds as extras under one
 * fixed action.
 */
package com.pelrolin.cerca.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransitionResult

/**
 * Recibe las transiciones de actividad de ActivityRecognition Transition API
 * y reenvía cada una al DetectionService.
 */
class ActivityTransitionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Lets through intents holding either result kind, but only a transition result is used
        // below.
        if (!ActivityTransitionResult.hasResult(intent) &&
            !ActivityRecognitionResult.hasResult(intent)
        ) return

        // Ends on intents carrying only a recognition result.
        val result = ActivityTransitionResult.extractResult(intent) ?: return

        // One service start per event, so two events mean two starts.
        for (event in result.transitionEvents ?: return) {
            val serviceIntent = Intent(context, DetectionService::class.java).apply {
                action = "com.pelrolin.cerca.TRANSITION"
                putExtra("activity_type", event.activityType)
                putExtra("transition_type", event.transitionType)
                putExtra("event_time_ns", event.elapsedRealTimeNanos)
            }
            context.startForegroundService(serviceIntent)
        }
    }
}
