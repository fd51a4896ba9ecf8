/*
 * On boot completion, reads the saved assessment flags, expiry time and feature name from the
 * app's private preferences. If a badge or lockout reminder is recorded together with a nonzero
 * expiry, it broadcasts a "schedule-notification" intent carrying the matching title, short
 * message, content, remaining delay and type. The badge reminder wins when both flags are set.
 */
package com.melrorel.campusshield.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.melrorel.campusshield.R

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            //Reset Notifications
            val sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE)

            val badgeNoteSent = sharedPref.getBoolean(context.getString(R.string.assessment_has_badge), false)
            val lockoutNoteSent = sharedPref.getBoolean(context.getString(R.string.assessment_locked_out), false)
            // Zero is the default when no expiry is stored, and the check below treats it as
            // nothing to reschedule.
            val timeUntil = sharedPref.getLong(context.getString(R.string.assessment_expire_date), 0)
            // The fallback name covers both a missing key and a stored null.
            val featureName = sharedPref.getString(context.getString(R.string.assessment_feature_name),
                "Self Assessment") ?: "Self Assessment"

            // Example: badge false, lockout true, expiry nonzero goes to the lockout branch; both
            // flags false sends nothing.
            if ((badgeNoteSent || lockoutNoteSent) && timeUntil != 0L) {
                if (badgeNoteSent) {
                    val title = context.getString(R.string.assessment_pushnote_badge_title)
                    val description = context.getString(R.string.assessment_pushnote_badge_shortMessage)
                    val notificationText =
                        context.getString(R.string.assessment_pushnote_badge_content, featureName)
                    val notificationIntent = Intent("schedule-notification")
                    // Limiting the broadcast to this package means only this app's receivers get
                    // it.
                    notificationIntent.setPackage(context.packageName)
                    notificationIntent.putExtra("title", title)
                    notificationIntent.putExtra("oneLiner", description)
                    notificationIntent.putExtra("content", notificationText)
                    // The delay is the milliseconds left: expiry 10,000 and now 4,000 give 6,000,
                    // and an expiry already passed gives a negative value.
                    notificationIntent.putExtra("delay", timeUntil - System.currentTimeMillis())
                    notificationIntent.putExtra("type", "assessment")

                    context.sendBroadcast(notificationIntent)
                } else if (!badgeNoteSent) {
                    val title = context.getString(R.string.assessment_pushnote_lockout_title)
                    val description = context.getString(R.string.assessment_pushnote_lockout_shortMessage)
                    val notificationText =
                        context.getString(R.string.assessment_pushnote_lockout_content, featureName)
                    val notificationIntent = Intent("schedule-notification")
                    notificationIntent.setPackage(context.packageName)
                    notificationIntent.putExtra("title", title)
                    notificationIntent.putExtra("oneLiner", description)
                    notificationIntent.putExtra("content", notificationText)
                    notificationIntent.putExtra("delay", timeUntil - System.currentTimeMillis())
                    notificationIntent.putExtra("type", "assessment")

                    context.sendBroadcast(notificationIntent)
                }
            }
        }
    }
}
