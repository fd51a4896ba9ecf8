/*
 * Each broadcast starts a coroutine on the main dispatcher that opens the Room database through
 * AppRoomDatabase.getDatabase, reads the unviewed count through a new NotificationRepository and
 * passes it to MainActivity.setNavBadge.
 */
package com.melrorel.campusshield

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.NotificationRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Handles "mass-note-change" broadcasts: the notifications badge is set from the stored unviewed
 * count.
 */
class MassNoteListener(private val mainActivity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // onReceive returns at once, and the count is read inside the coroutine, so the badge
        // changes only after the broadcast has been handled.
        GlobalScope.launch(Dispatchers.Main) {
            val db = AppRoomDatabase.getDatabase(mainActivity, this)
            mainActivity.setNavBadge(NotificationRepository(db.notificationDao()).getUnviewedCount())
        }
    }
}
