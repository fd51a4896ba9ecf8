package com.melrorel.campusshield.repositories

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs every query on the IO dispatcher, so callers may use it from the main thread.
 */
class NotificationRepository(private val notificationDao: NotificationDao) {

    suspend fun getAllNotes() = withContext(Dispatchers.IO) { notificationDao.getAllNotes() }

    suspend fun getNoteByNotificationId(notificationId: Int) = withContext(Dispatchers.IO) { notificationDao.getNoteByNotificationId(notificationId) }

    suspend fun getUnviewedCount() = withContext(Dispatchers.IO) { notificationDao.getUnviewedCount() }

    suspend fun insert(notification: Notification) = withContext(Dispatchers.IO) { notificationDao.insert(notification) }

    suspend fun markViewed(id: Int) = withContext(Dispatchers.IO) { notificationDao.markViewed(id) }
}
