/*
 * Room database for the notification table, created lazily once per process with double-checked
 * locking and reached through notificationDao.
 */
package com.melrorel.campusshield.repositories

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import kotlinx.coroutines.CoroutineScope

@Database(entities = [Notification::class], version = 1, exportSchema = false)
abstract class AppRoomDatabase : RoomDatabase() {

    abstract fun notificationDao(): NotificationDao

    companion object {
        /**
         * Volatile, so a thread that reads INSTANCE outside the lock sees a fully built database.
         */
        @Volatile
        private var INSTANCE: AppRoomDatabase? = null

        /**
         * One database per process. The scope is the caller's; nothing is launched in it.
         */
        fun getDatabase(context: Context, scope: CoroutineScope): AppRoomDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again inside the lock so two threads racing on the first call build only
                // one database.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppRoomDatabase::class.java, "app_database")
                    .build().also { INSTANCE = it }
            }
        }
    }
}
