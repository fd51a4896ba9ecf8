/*
 * Tests mass notifications on the main screen: the unread badge on the notifications tab, storing
 * missed notes in the Room database, the notifications list, the notification overlay opened from
 * launch extras, safety poll status and the one-time gotoChat launch. Before each test the
 * database singleton is cleared by reflection, so getDatabase builds a new one. launch builds
 * MainActivity with string extras and waits until the overlay fragment has a view; the helpers
 * read the badge, the overlay and text views.
 */
package com.melrorel.campusshield.main

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.featureOverlays.NotificationOverlayFragment
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.NotificationRepository
import com.melrorel.testing.StandIn
import com.melrorel.testing.waitFor

import java.util.TimeZone

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Mass notes, their badge and the notification overlay, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The database is one per process; each test starts from an empty one of its own app. */
    @Before
    fun freshDatabase() {
        // The first null is the receiver, as the field is static; the second is the new value,
        // leaving getDatabase to build a fresh instance.
        AppRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Null when the tab has no badge; otherwise its count.
     */
    private fun MainActivity.badge() = findViewById<BottomNavigationView>(R.id.nav_view).getBadge(R.id.navigation_notifications)?.number

    /**
     * as? gives null when the container holds no fragment or another kind.
     */
    private fun MainActivity.overlay() = supportFragmentManager.findFragmentById(R.id.featureOverlay) as? NotificationOverlayFragment

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun launch(vararg extras: Pair<String, String>): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // The overlay is added asynchronously, so the activity is returned only once it has a
        // view.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { a -> waitFor { a.overlay()?.view != null } }
    }

    @Test
    fun missedNotesAreStoredOnceAndOpeningOneLowersTheBadge() {
        StandIn.signIn(StandIn.newUser(1))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The server has two notes this user has not seen, so the badge reaches 2.
        waitFor { activity.badge() == 2 }

        // A second resume finds the same two notes already stored; the badge comes back as 2.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).removeBadge(R.id.navigation_notifications)
        // A second resume fetches the same notes again.
        controller.pause().resume()
        waitFor { activity.badge() == 2 }
        val stored = runBlocking { NotificationRepository(AppRoomDatabase.getDatabase(app, GlobalScope).notificationDao()).getAllNotes() }
        // Each note is stored once despite the two fetches, ids 82 then 81.
        assertEquals(listOf(82, 81), stored.map { it.notificationId })

        // The tab lists them newest first; opening one shows it and marks it viewed.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        waitFor { activity.findViewById<RecyclerView>(R.id.notificationRecycler)?.adapter?.itemCount == 2 }
        val list = activity.findViewById<RecyclerView>(R.id.notificationRecycler)
        // Row 0 is note 82, the severe weather note.
        assertEquals("Severe weather: are you safe?", list.row(0).findViewById<TextView>(R.id.notificationMessage).text)
        list.row(0).performClick()
        // Opening the note lowers the badge from 2 to 1 and shows the overlay.
        waitFor { activity.badge() == 1 && activity.overlay()?.view != null }
        assertEquals("Severe weather: are you safe?", activity.text(R.id.notificationOverlayMessage))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.featureOverlay).visibility)
        // The row's unviewed marker turns invisible.
        assertEquals(View.INVISIBLE, list.row(0).findViewById<View>(R.id.notificationUnviewed).visibility)
    }

    @Test
    fun launchIntentWithNumericDateShowsTheFormattedDate() {
        StandIn.signIn(StandIn.newUser(1))
        // The default zone is saved, set to UTC so the formatted time is fixed, and restored in
        // finally so later tests see the old zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // The date extra is a string of epoch milliseconds.
            val activity = launch("type" to "massNote", "id" to "81", "title" to "Campus alert",
                "message" to "Stay indoors", "date" to "1767225600000")
            assertEquals("Campus alert", activity.text(R.id.notificationOverlayTitle))
            assertEquals("Stay indoors", activity.text(R.id.notificationOverlayMessage))
            val date = activity.text(R.id.notificationOverlayDate)
            // Passing date as the message shows the actual text if the check fails.
            assertTrue(date, date.startsWith("January 1, 2026") && date.contains("12:00:00"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun safetyPollShowsWhetherItIsActiveAndTheUsersStatus() {
        // User 1 from the server, read under its lock, has already answered this poll.
        StandIn.signIn(synchronized(StandIn.server) { StandIn.server.users.first { it.id == 1 } })
        // safetyPolling is passed as the string true, like the other extras.
        val activity = launch("type" to "massNote", "id" to "82", "message" to "Severe weather: are you safe?", "safetyPolling" to "true")

        // The poll status appears only after the server answers.
        waitFor { activity.findViewById<View>(R.id.pollStatusText).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.poll_status, "Safe"), activity.text(R.id.pollStatusText))
        assertEquals(app.getString(R.string.poll_active), activity.text(R.id.pollActiveText))
    }

    @Test
    fun closedPollIsShownClosed() {
        StandIn.signIn(StandIn.newUser(1))
        // The poll of institution 1 tied to note 82.
        val poll = StandIn.server.institution(1)!!.polls.first { it.sendNoteId == 82 }
        // The poll is closed under the server's lock and reopened in finally, as the server is
        // shared with later tests.
        synchronized(StandIn.server) { poll.active = false }
        try {
            val activity = launch("type" to "massNote", "id" to "82", "safetyPolling" to "true")
            waitFor { activity.findViewById<View>(R.id.pollStatusText).visibility == View.VISIBLE }
            assertEquals(app.getString(R.string.poll_closed), activity.text(R.id.pollActiveText))
            // A new user who never answered shows No Response.
            assertEquals(app.getString(R.string.poll_status, "No Response"), activity.text(R.id.pollStatusText))
        } finally {
            synchronized(StandIn.server) { poll.active = true }
        }
    }

    @Test
    fun aChatLaunchOpensTheChatPageOnlyOnce() {
        StandIn.signIn(StandIn.newUser(1))
        // gotoChat opens the chat page on launch.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("gotoChat", true)).setup()
        val activity = controller.get()
        waitFor { activity.page() is ChatFragment }

        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        // A pause and resume replay the activity's resume path with the same intent.
        controller.pause().resume()
        shadowOf(activity.mainLooper).idle()
        // The page stays on home, so the extra was not acted on again.
        assertTrue(activity.page() is HomeFragment)
    }
}
