/*
 * Tests the main screen for a signed-in StandIn user: the institution's feature tiles and colour,
 * the verify prompt shown when there is no token, bottom navigation pages, tiles that dial or
 * browse, chat hidden by settings, and My Locations. Each test signs in, builds MainActivity, then
 * checks views, started intents, stored preferences or server state. row binds one adapter
 * position into a fresh view without laying the list out, and tiles waits for the tile count to
 * arrive from the server before rows are read.
 */
package com.melrorel.campusshield.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accesspoints.MyLocationsActivity
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.models.PointOfInterest
import com.melrorel.testing.StandIn
import com.melrorel.testing.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Binds position [pos] of the list's own adapter into a new row, as the list does on screen. */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.row(pos: Int): View {
    // The cast lets createViewHolder and bindViewHolder take the generic ViewHolder the adapter
    // declares.
    val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // No measure or layout is needed, and each call builds a new holder, so two calls for one
    // position return distinct views.
    return adapter.createViewHolder(this, adapter.getItemViewType(pos)).also { adapter.bindViewHolder(it, pos) }.itemView
}

/**
 * The fragment currently in the page container, compared by class in the navigation tests.
 */
fun MainActivity.page() = supportFragmentManager.findFragmentById(R.id.pageFragment)

/** The main screen as a signed-in user of the stand-in sees it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    // The preference file the app itself uses, so tests can seed or read what it stores.
    private val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    // A null intent gives the default launch intent.
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    // Tiles come from the server, so the list is polled until it holds the expected count; the
    // recycler is returned.
    private fun MainActivity.tiles(count: Int) = findViewById<RecyclerView>(R.id.featureRecycler).also { t -> waitFor { t.adapter!!.itemCount == count } }

    // Binds every position and reads its label, giving the labels in adapter order.
    private fun RecyclerView.labels() = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.featureLabel).text.toString() }

    @Test
    fun homeShowsTheInstitutionsTilesAndColours() {
        // A new user of institution 1, whose tiles this test expects.
        StandIn.signIn(StandIn.newUser(1))
        val tiles = start().tiles(10)

        // The institution's eleven features, without the health one.
        assertEquals(listOf("Report a Tip", "Chat", "Safety Timer", "Resources", "Campus Shuttle", "Safety Map",
            "Daily Check", "Campus Escort", "Call Facilities", "Campus News"), tiles.labels())
        // The first tile's icon text takes the colour parsed from this string.
        assertEquals(Color.parseColor("#1B5E20"), tiles.row(0).findViewById<TextView>(R.id.featureImage).currentTextColor)
    }

    @Test
    fun userWithoutTokenSeesTheVerifyPromptInsteadOfTiles() {
        StandIn.signIn()
        // The token is removed after sign-in; commit writes it synchronously, before the activity
        // reads it.
        prefs.edit().remove(app.getString(R.string.mobile_auth_token)).commit()
        val activity = start()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonVerifyAccount).visibility)
        // No tiles are loaded without a token.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.featureRecycler).adapter!!.itemCount)
    }

    @Test
    fun eachNavigationItemShowsItsPage() {
        val user = StandIn.signIn()
        // A stale name is stored so the profile's refresh from the server can be seen replacing
        // it.
        prefs.edit().putString(app.getString(R.string.full_name), "Stale Name").commit()
        val activity = start()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)

        // Profile comes last, so the refresh checks below run with it showing.
        for ((item, page) in listOf(R.id.navigation_chat to ChatFragment::class.java, R.id.navigation_notifications to NotificationsFragment::class.java,
                R.id.navigation_more to MoreFragment::class.java, R.id.navigation_home to HomeFragment::class.java, R.id.navigation_profile to ProfileFragment::class.java)) {
            nav.selectedItemId = item
            // Selection swaps the fragment asynchronously, so each page is polled for.
            waitFor { page.isInstance(activity.page()) }
        }
        // The profile refreshes the stored user from the server.
        waitFor { activity.findViewById<TextView>(R.id.profileName).text == user.fullName }
        assertEquals(user.email, activity.findViewById<TextView>(R.id.profileEmail).text)
        // The refresh also rewrites the stored name.
        assertEquals(user.fullName, prefs.getString(app.getString(R.string.full_name), null))
    }

    @Test
    fun customTilesDialOrBrowse() {
        StandIn.signIn(StandIn.newUser(1))
        val tiles = start().tiles(10)
        val labels = tiles.labels()

        // Tiles are clicked through their featureBox view.
        tiles.row(labels.indexOf("Call Facilities")).findViewById<View>(R.id.featureBox).performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The custom tile dials its number.
        assertEquals("tel:5550177", dial.dataString)

        tiles.row(labels.indexOf("Campus News")).findViewById<View>(R.id.featureBox).performClick()
        val browse = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        // The other custom tile opens its link for viewing.
        assertEquals("http://127.0.0.1/news", browse.dataString)
    }

    @Test
    fun chatHidesWhenTheSettingsTurnChatOff() {
        StandIn.signIn(StandIn.newUser(2))
        // Settings cached before the institution turned chat off.
        val cached = StandIn.server.institution(2)!!.settings.copy(emergencyChat = true)
        // The stale settings are stored the way the app caches them.
        prefs.edit().putString(app.getString(R.string.institution_settings), Store().serializeInstitutionSettings(cached)).commit()
        // Only create runs, so the screen is drawn from the cached settings before the home page
        // fetches.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        // With the cached settings chat is visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonChatIcon).visibility)

        // The home page fetches fresh settings and "refresh-settings" recreates the screen.
        controller.start().resume().visible()
        // The fresh settings make the activity finish so it can be recreated.
        waitFor { activity.isFinishing }
        // The replacement is built from the intent the finishing activity started.
        val again = start(shadowOf(app).nextStartedActivity)
        assertEquals(View.GONE, again.findViewById<View>(R.id.buttonChatIcon).visibility)
        // isOrWillBeHidden also counts a hide animation still running.
        assertTrue(again.findViewById<FloatingActionButton>(R.id.buttonChat).isOrWillBeHidden)
        // The chat navigation item is hidden as well.
        assertFalse(again.findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.navigation_chat).isVisible)
    }

    @Test
    fun myLocationsAddsAndDeletesPointsOfInterest() {
        val user = StandIn.signIn(StandIn.newUser(1))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The LocationManager's simulated location is the position a new point of interest takes.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.001; longitude = -75.001 })
        val actions = start().findViewById<RecyclerView>(R.id.actionRecycler)

        // Without locations My Locations opens the explaining modal first.
        actions.row(actions.adapter!!.itemCount - 1).performClick()
        // The modal is built from the intent the last action row started.
        val modal = Robolectric.buildActivity(ModalActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The modal's action leads on to MyLocationsActivity.
        modal.findViewById<View>(R.id.modalActionButton).performClick()
        val screen = Robolectric.buildActivity(MyLocationsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.locationsRecycler)

        screen.findViewById<EditText>(R.id.locationName).setText("Dorm")
        // Adding sends the named point with the current location to the server.
        screen.findViewById<View>(R.id.addLocationButton).performClick()
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals("Dorm", list.row(0).findViewById<TextView>(R.id.locationLabel).text)
        val stored = synchronized(StandIn.server) { StandIn.server.pointsOfInterest[user.id]!!.single() }
        // The id is copied from the stored point since the server assigns it; name and coordinates
        // must match the simulated location.
        assertEquals(PointOfInterest(stored.id, "Dorm", 40.001, -75.001), stored)

        // Deleting removes the point from the list and from the server.
        list.row(0).findViewById<View>(R.id.deleteLocation).performClick()
        waitFor { list.adapter!!.itemCount == 0 }
        assertTrue(synchronized(StandIn.server) { StandIn.server.pointsOfInterest[user.id]!!.isEmpty() })
    }

    @Test
    fun userWithLocationsGoesStraightToMyLocations() {
        val user = StandIn.signIn(StandIn.newUser(1))
        // The user already has one point of interest before the screen loads.
        synchronized(StandIn.server) { StandIn.server.pointsOfInterest[user.id] = mutableListOf(PointOfInterest(9001, "Library", 40.0, -75.0)) }
        val actions = start().findViewById<RecyclerView>(R.id.actionRecycler)

        // The server's answer arrives after the actions are drawn.
        waitFor {
            // Each poll clicks the row again and takes the intent it started; clicks before the
            // server's answer start something other than MyLocationsActivity.
            actions.row(actions.adapter!!.itemCount - 1).performClick()
            shadowOf(app).nextStartedActivity.component!!.className == MyLocationsActivity::class.java.name
        }
    }
}
