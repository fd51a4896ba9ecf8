/*
 * Posts a ready-built Notification taken from the broadcast's extras under the id given there. For
 * the "assessment" type, it first sets the notification's tap action to open MainActivity as the
 * launcher entry with an openAssessment flag.
 */
package com.melrorel.campusshield.helpers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.melrorel.campusshield.MainActivity

class NotificationPublisher : BroadcastReceiver() {
    /**
     * These are the extra keys that senders must use for the type, id and notification.
     */
    companion object {
        var NOTIFICATION_TYPE = "notification-type"
        var NOTIFICATION_ID = "notification-id"
        var NOTIFICATION = "notification"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION)
        // A missing id defaults to 0, so notifications sent without one replace each other.
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)
        // A missing type becomes empty, matches no branch, and the notification is posted
        // unchanged.
        val notificationType = intent.getStringExtra(NOTIFICATION_TYPE) ?: ""

        when (notificationType) {
            "assessment" -> {
                val launchIntent = Intent(Intent.ACTION_MAIN)
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                launchIntent.putExtra("openAssessment", true)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                launchIntent.component = ComponentName(context.packageName, MainActivity::class.java.name)
                // The safe call skips this step when no Notification extra was sent.
                notification?.contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0)
            }
        }
        notificationManager.notify(id, notification)
    }
}
