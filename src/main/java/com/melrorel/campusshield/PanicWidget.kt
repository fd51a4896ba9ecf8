/*
 * Drives a home-screen panic widget whose look is rebuilt from scratch on each update, from
 * process-wide flags, the app's activePanic state and the saved institution settings. Taps come
 * back as broadcasts to the provider. Its onReceive changes timerActive and hasResponded, starts a
 * panic or posts a failure notification, then redraws every instance through onUpdate,
 * updateAppWidget and getRemoteViews. The confirmation step is timed by one main-looper handler
 * shared by all instances, and a new tap cancels any pending timeout before posting another. The
 * flags are plain top-level vars, so they start as false again in a new process.
 */
package com.melrorel.campusshield

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.melrorel.shared.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.getOffsetGrey
import com.melrorel.shared.helpers.isPermissionGranted

import kotlin.math.floor

/**
 * Shared by every widget instance and touched only on the main thread, from the receiver and the
 * main-looper handler. It becomes true on a panic-button tap and is cleared only by no or the
 * timeout; yes leaves it set.
 */
var timerActive: Boolean = false
/**
 * Set by yes and cleared by each new prompt. While timerActive is still true after yes, and
 * activePanic is false, none of the state branches in getRemoteViews match, so the layout's own
 * defaults show for those views.
 */
var hasResponded: Boolean = false

/**
 * Reads the minimum width, in dp, from the widget's options bundle; getInt yields 0 if the key is
 * absent.
 */
fun getWidgetWidth(appWidgetManager: AppWidgetManager, appWidgetId: Int): Int = appWidgetManager.getAppWidgetOptions(appWidgetId)
        .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)

/**
 * Height counterpart of getWidgetWidth, read from the same options bundle.
 */
fun getWidgetHeight(appWidgetManager: AppWidgetManager, appWidgetId: Int): Int = appWidgetManager.getAppWidgetOptions(appWidgetId)
        .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

/**
 * Builds a fresh RemoteViews for one instance. The slider setting picks a disabled layout;
 * otherwise the size picks the layout, and activePanic, timerActive and hasResponded set its
 * visibility, text and colours.
 */
fun getRemoteViews(
    widget: PanicWidget,
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
): RemoteViews {
    val sharedPreferences = context.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
    )

    val store = Store()
    val jsonInstitutionSettingsString = sharedPreferences?.getString(context.getString(R.string.institution_settings), "")
    val institutionSettings = store.deserializeInstitutionSettings(jsonInstitutionSettingsString)

    // Both colours come from AppColors strings; Color.parseColor throws IllegalArgumentException
    // on a string it cannot parse.
    val primaryThemeColor = Color.parseColor(AppColors(context).appColorPrimary)
    // Used in this function only as the background of the No buttons.
    val offsetGrey = getOffsetGrey(primaryThemeColor)
    val emergencyColor = Color.parseColor(AppColors(context).appColorEmergency)

    // With the slider disabled, the widget offers only a launch-app button, so the panic,
    // confirmation and timeout paths cannot be reached from it.
    if (!institutionSettings.emergencySliderEnabled) {
        val views = RemoteViews(context.packageName, R.layout.panic_widget_disabled)
        views.setTextViewText(
            R.id.appwidget_idle_text, context.getString(R.string.launch_app, context.getString(R.string.app_name))
        )
        views.setInt(R.id.widget_panic_button_large_view, "setBackgroundColor", primaryThemeColor)
        views.setOnClickPendingIntent(
            R.id.widget_panic_button_large,
            widget.getPendingSelfIntent(context, widget.launchApp)
        )
        return views
    }

    val width = getWidgetWidth(appWidgetManager, appWidgetId)

    // Approximate number of home screen cells the widget spans horizontally
    val cellWidth = floor((width * 1.0 - 30) / 70).toInt()

    // Example: a width of 250 gives floor(220 / 70) = 3, the medium layout; 330 gives floor(300 /
    // 70) = 4, still medium; 400 gives floor(370 / 70) = 5, large. A width of 0 from a missing
    // option gives floor(-30 / 70) = -1, the small layout.
    val views: RemoteViews = if (cellWidth > 4) {
        RemoteViews(context.packageName, R.layout.panic_widget)
    } else if (cellWidth >= 3) {
        RemoteViews(
            context.packageName, R.layout.panic_widget_medium
        )
    } else {
        RemoteViews(
            context.packageName, R.layout.panic_widget_small
        )
    }

    // These toggles run before the size branch, so the icon and confirmation ids they name must
    // exist in all three layouts. A fresh RemoteViews carries only the calls made here, so any
    // view left untouched shows its XML default.
    if (App.applicationContext().activePanic) {
        views.setViewVisibility(R.id.widget_panic_icon, View.GONE)
    } else if (!App.applicationContext().activePanic && !timerActive) {
        views.setViewVisibility(R.id.widget_confirmation, View.GONE)
        views.setViewVisibility(R.id.widget_panic_icon, View.VISIBLE)
    } else if (!App.applicationContext().activePanic && timerActive && !hasResponded) {
        views.setViewVisibility(R.id.widget_confirmation, View.VISIBLE)
    }

    // The large, medium and small blocks repeat the same three-state logic with their own view
    // ids, so a change to one usually belongs in all three.
    if (cellWidth > 4) { // LARGE
        if (App.applicationContext().activePanic) {
            views.setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.appwidget_active_panic))
            views.setViewVisibility(R.id.widget_panic_button_large, View.VISIBLE)
            views.setInt(R.id.widget_panic_button_large_view, "setBackgroundColor", primaryThemeColor)
        } else if (!App.applicationContext().activePanic && !timerActive) {
            views.setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.slide_in_emergency))
            views.setViewVisibility(R.id.widget_panic_button_large, View.VISIBLE)
            views.setInt(R.id.widget_panic_button_large_view, "setBackgroundColor", emergencyColor)

        } else if (!App.applicationContext().activePanic && timerActive && !hasResponded) {
            // Hiding the panic button leaves the yes/no pair, made visible above, as the only
            // targets.
            views.setViewVisibility(R.id.widget_panic_button_large, View.GONE)
            views.setInt(R.id.widget_confirmation_yes_button_large_view, "setBackgroundColor", emergencyColor)
            views.setInt(R.id.widget_confirmation_no_button_large_view, "setBackgroundColor", offsetGrey)
        }

        // Each click target is cleared and then set again, so all three intents are bound in every
        // state, including an active panic.
        views.setOnClickPendingIntent(R.id.widget_panic_button_large, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_large_view, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_large_view, null)

        views.setOnClickPendingIntent(
            R.id.widget_panic_button_large,
            widget.getPendingSelfIntent(context, widget.promptAreYouSure)
        )
        views.setOnClickPendingIntent(
            R.id.widget_confirmation_yes_button_large_view,
            widget.getPendingSelfIntent(context, widget.yes)
        )
        views.setOnClickPendingIntent(
            R.id.widget_confirmation_no_button_large_view,
            widget.getPendingSelfIntent(context, widget.no)
        )

    } else if (cellWidth in 3..4) { // MEDIUM
        if (App.applicationContext().activePanic) {
            views.setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.appwidget_active_panic))
            views.setViewVisibility(R.id.widget_panic_button_medium, View.VISIBLE)
            views.setInt(R.id.widget_panic_button_medium_view, "setBackgroundColor", primaryThemeColor)

        } else if (!App.applicationContext().activePanic && !timerActive) {
            views.setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.slide_in_emergency))
            views.setViewVisibility(R.id.widget_panic_button_medium, View.VISIBLE)
            views.setInt(R.id.widget_panic_button_medium_view, "setBackgroundColor", emergencyColor)

        } else if (!App.applicationContext().activePanic && timerActive && !hasResponded) {
            views.setViewVisibility(R.id.widget_panic_button_medium, View.GONE)
            views.setInt(R.id.widget_confirmation_yes_button_medium_view, "setBackgroundColor", emergencyColor)
            views.setInt(R.id.widget_confirmation_no_button_medium_view, "setBackgroundColor", offsetGrey)
        }

        views.setOnClickPendingIntent(R.id.widget_panic_button_medium, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_medium_view, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_medium_view, null)

        views.setOnClickPendingIntent(
            R.id.widget_panic_button_medium,
            widget.getPendingSelfIntent(context, widget.promptAreYouSure)
        )
        views.setOnClickPendingIntent(
            R.id.widget_confirmation_yes_button_medium_view,
            widget.getPendingSelfIntent(context, widget.yes)
        )
        views.setOnClickPendingIntent(
            R.id.widget_confirmation_no_button_medium_view,
            widget.getPendingSelfIntent(context, widget.no)
        )

    } else { // SMALL

        // The small layout uses its own idle-text id and a shorter active-panic string.
        if (App.applicationContext().activePanic) {
            views.setTextViewText(
                R.id.small_appwidget_idle_text, context.getString(R.string.small_appwidget_active_panic)
            )
            views.setViewVisibility(R.id.widget_panic_button_small, View.VISIBLE)
            views.setInt(R.id.widget_panic_button_small_view, "setBackgroundColor", primaryThemeColor)
        } else if (!App.applicationContext().activePanic && !timerActive) {
            views.setTextViewText(
                R.id.small_appwidget_idle_text, context.getString(R.string.slide_in_emergency)
            )
            views.setViewVisibility(R.id.widget_panic_button_small, View.VISIBLE)
            views.setInt(R.id.widget_panic_button_small_view, "setBackgroundColor", emergencyColor)
        } else if (!App.applicationContext().activePanic && timerActive && !hasResponded) {
            views.setViewVisibility(R.id.widget_panic_button_small, View.GONE)
            views.setInt(R.id.widget_confirmation_yes_button_small_view, "setBackgroundColor", emergencyColor)
            views.setInt(R.id.widget_confirmation_no_button_small_view, "setBackgroundColor", offsetGrey)
        }

        views.setOnClickPendingIntent(R.id.widget_panic_button_small, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_small_view, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_small_view, null)

        views.setOnClickPendingIntent(
            R.id.widget_panic_button_small, widget.getPendingSelfIntent(context, widget.promptAreYouSure)
        )
        views.setOnClickPendingIntent(
            R.id.widget_confirmation_yes_button_small_view, widget.getPendingSelfIntent(context, widget.yes)
        )
        views.setOnClickPendingIntent(
            R.id.widget_confirmation_no_button_small_view, widget.getPendingSelfIntent(context, widget.no)
        )
    }

    return views
}

/**
 * Posts a notification telling the user that no contact was made. It names the institution's local
 * emergency number, or 911 when the settings have none. The id is fixed at 7773, so a second
 * failure replaces the earlier notification instead of adding another.
 */
fun failedPanic(context: Context) {
    val sharedPreferences = context.getSharedPreferences(
        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
    )

    val store = Store()
    val jsonInstitutionSettingsString = sharedPreferences?.getString(context.getString(R.string.institution_settings), "")
    val institutionSettings = store.deserializeInstitutionSettings(jsonInstitutionSettingsString)

    val localEmergencyNumber: String = institutionSettings.localEmergencyNumber ?: "911"

    // Default notification sound. On Android 8 and later, the channel's settings take precedence
    // over setSound and setPriority.
    val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    val builder = NotificationCompat.Builder(context, PRIMARY_NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(context.getString(R.string.emergency_panic))
        .setStyle(
            NotificationCompat.BigTextStyle().bigText(
                context.getString(
                    R.string.emergency_no_contact_made,
                    localEmergencyNumber
                )
            )
        )
        .setAutoCancel(true)
        .setSound(alarmSound)
        .setLocalOnly(true)
        .setPriority(NotificationCompat.PRIORITY_MAX)

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.notify(7773, builder.build())
}

/**
 * Renders one instance by building its views and pushing them to the host; the whole layout is
 * replaced, not partially updated.
 */
fun updateAppWidget(
    widget: PanicWidget,
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
) {
    val views = getRemoteViews(widget, context, appWidgetManager, appWidgetId)
    appWidgetManager.updateAppWidget(appWidgetId, views)
}

/**
 * The home-screen panic widget. A tap asks for confirmation; yes launches the panic, and no, or no
 * answer within CONFIRM_TIMEOUT, returns the widget to idle.
 */
class PanicWidget : AppWidgetProvider() {
    /**
     * These strings serve both as intent actions in getPendingSelfIntent and as cases in
     * onReceive, so each must stay distinct from the others and from system widget actions.
     */
    val launchApp = "launchApp"
    val promptAreYouSure = "promptAreYouSure"
    val yes = "yes"
    val no = "no"

    /**
     * Called by the host and by redraw; each id is rebuilt from the current shared flags.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(this, context, appWidgetManager, appWidgetId)
        }
    }

    // The layout depends on the widget's size, so a resize redraws it.
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        updateAppWidget(this, context, appWidgetManager, appWidgetId)
    }

    /**
     * super.onReceive first lets AppWidgetProvider dispatch system widget broadcasts, such as
     * update and options changes; custom actions are then handled by the when.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            // The !! throws if the package has no launch intent. NEW_TASK is needed because a
            // receiver's context is not an activity.
            launchApp -> context.startActivity(
                context.packageManager.getLaunchIntentForPackage(context.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promptAreYouSure -> {
                timerActive = true
                hasResponded = false
                // Removing any pending timeout first makes repeated taps restart the 5000 ms
                // window instead of stacking callbacks. When the timeout fires, timerActive is
                // cleared and all instances redraw, returning to idle unless a panic became
                // active.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    timerActive = false
                    redraw(context)
                }, CONFIRM_TIMEOUT)
            }
            yes -> {
                // Marked as answered before the permission check, so the confirmation state ends
                // whichever way the panic goes; the pending timeout still clears timerActive
                // later.
                hasResponded = true
                // As on the emergency buttons screen, a panic needs the location permission.
                if (isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    App.applicationContext().launchPanic()
                } else {
                    // Without fine location, no panic is launched and the user gets the
                    // notification from failedPanic instead.
                    failedPanic(context)
                }
            }
            // The pending timeout stays posted; when it fires, it only clears the flag again and
            // redraws.
            no -> timerActive = false
            else -> return
        }
        // Reached for each of the four custom actions, launchApp included; system broadcasts
        // return early after super has handled them.
        redraw(context)
    }

    /**
     * Every action uses request code 0 and the same component. Intent.filterEquals compares the
     * action, so each action gets its own PendingIntent rather than replacing another.
     * FLAG_IMMUTABLE stops the receiving side from altering the intent, and Android 12 and later
     * require a mutability flag.
     */
    fun getPendingSelfIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, PanicWidget::class.java)
        intent.action = action
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Updates every placed instance of this provider, not just the one tapped, because the flags
     * it reads are shared.
     */
    private fun redraw(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(ComponentName(context, PanicWidget::class.java)))
    }

    companion object {
        /**
         * Confirmation window in milliseconds.
         */
        private const val CONFIRM_TIMEOUT = 5000L
        /**
         * Kept in the companion, so one handler serves the short-lived provider instances that
         * each broadcast creates. removeCallbacksAndMessages(null) on it clears every pending
         * timeout.
         */
        private val handler = Handler(Looper.getMainLooper())
    }
}
