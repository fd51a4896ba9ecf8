/*
 * Room data access for notification_table; its methods block, so Room requires them to run off the
 * main thread.
 */
package com.melrorel.campusshield.repositories

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface NotificationDao {
    @Query("SELECT * FROM notification_table ORDER BY timestamp DESC")
    fun getAllNotes(): List<Notification>

    /**
     * Looks up by notificationId, while markViewed matches the row id; returns null when no row
     * matches.
     */
    @Query("SELECT * FROM notification_table WHERE notificationId = :notificationId LIMIT 1")
    fun getNoteByNotificationId(notificationId: Int): Notification?

    @Query("SELECT COUNT(*) FROM notification_table WHERE viewed = 0")
    fun getUnviewedCount(): Int

    @Insert
    fun insert(notification: Notification)

    @Query("UPDATE notification_table SET viewed = 1 WHERE id = :id")
    fun markViewed(id: Int)
}
