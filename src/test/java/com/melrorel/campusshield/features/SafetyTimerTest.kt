package com.melrorel.campusshield.features

import android.Manifest
import android.content.DialogInterface
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.featureOverlays.SafetyTimerOverlayFragment
import com.melrorel.campusshield.main.row
import com.melrorel.campusshield.registration.SafetyPinActivity
import com.melrorel.campusshield.registration.SafetyContactsActivity
import com.melrorel.shared.models.SafetyContact
import com.melrorel.standin.StandInServer
import com.melrorel.testing.StandIn
import com.melrorel.testing.waitFor

import java.time.Duration
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The safety timer of a signed-in user of institution 1 (slider and emergency buttons on, PIN
 * 1234) against the stand-in server, from the home tile on.
 */
@RunWith(RobolectricTestRunner::class)
class SafetyTimerTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = StandIn.server
    private val user = StandIn.signIn()
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun openHome() {
        // Location permission is granted before MainActivity is set up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The controller is kept, not the activity, so tests can pause and resume it to refresh
        // the overlay.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun timerTile() = openTile(main.get(), "timer", "Safety Timer")

    private fun state(timer: StandInServer.TimerRecord) = synchronized(server) { timer.state }

    /** Checks [contact] in the overlay, starts a timer of [minutes] and opens its running screen. */
    private fun startTimer(contact: SafetyContact, minutes: Int): Pair<ActivityController<SafetyTimerActivity>, StandInServer.TimerRecord> {
        val overlay = timerTile()
        // The contact list loads from the server, so the test waits for the name to appear before
        // tapping it.
        waitFor { find(overlay, contact.fullName!!) != null }
        find(overlay, contact.fullName!!)!!.performClick()
        overlay.findViewById<View>(R.id.buttonToSafetyTimer).performClick()
        // The setup screen is built from the start the overlay requested.
        val setup = Robolectric.buildActivity(TimerSetupActivity::class.java, started(TimerSetupActivity::class.java)).setup().get()
        setup.findViewById<NumberPicker>(R.id.timerMinutes).value = minutes
        setup.findViewById<View>(R.id.buttonStartTimer).performClick()
        val running = Robolectric.buildActivity(SafetyTimerActivity::class.java, started(SafetyTimerActivity::class.java)).setup()
        assertTrue(setup.isFinishing)
        // single() fails unless the user has exactly one timer on the server.
        return running to synchronized(server) { server.timers.single { it.userId == user.id } }
    }

    private fun contacts(vararg names: String) = synchronized(server) {
        // This replaces the user's contacts on the server. Ids run 1, 2, … in the order given, and
        // every phone is "555".
        names.mapIndexed { i, name -> SafetyContact(i + 1, name, "555") }.also { server.contacts[user.id] = it.toMutableList() }
    }

    private fun enterPin(screen: SafetyTimerActivity, pin: String) {
        // The PIN view's first child is a row of EditText boxes, one digit per box. The tests
        // check the result right after the last digit goes in.
        val boxes = screen.findViewById<FrameLayout>(R.id.timerPinView).getChildAt(0) as LinearLayout
        pin.forEachIndexed { i, digit -> (boxes.getChildAt(i) as EditText).setText(digit.toString()) }
    }

    @Test
    fun addedContactsShowInOverlayAndRemovedOneGoes() {
        timerTile().findViewById<View>(R.id.addContacts).performClick()
        val screen = Robolectric.buildActivity(SafetyContactsActivity::class.java, started(SafetyContactsActivity::class.java)).setup().get()
        val list = screen.findViewById<View>(R.id.contactList)
        for ((name, phone) in listOf("Cara Lee" to "5550142", "Dev Rao" to "5550143")) {
            screen.findViewById<EditText>(R.id.contactName).setText(name)
            screen.findViewById<EditText>(R.id.contactPhone).setText(phone)
            screen.findViewById<View>(R.id.buttonAddContact).performClick()
            // Each add is awaited before the next, so the server gets the contacts in order.
            waitFor { find(list, name) != null }
        }
        assertEquals(listOf("5550142", "5550143"), synchronized(server) { server.contacts[user.id]!!.map { it.phone } })

        // Pausing and resuming MainActivity makes the open overlay show the contacts again.
        main.pause().resume()
        val overlay = main.get().supportFragmentManager.findFragmentById(R.id.featureOverlay)!!.requireView()
        waitFor { texts(overlay).containsAll(listOf("Cara Lee", "Dev Rao")) }

        (find(list, "Cara Lee")!!.parent as View).findViewById<View>(R.id.cellIcon).performClick()
        waitFor { find(list, "Cara Lee") == null }
        main.pause().resume()
        waitFor { "Cara Lee" !in texts(overlay) && "Dev Rao" in texts(overlay) }
    }

    @Test
    fun timerForOneContactCountsDownAndEndsOnlyWithRightPin() {
        // Only the second contact, id 2, is checked. The server's contactIds string should
        // therefore be "2".
        val (_, dev) = contacts("Cara Lee", "Dev Rao")
        val (running, timer) = startTimer(dev, 5)
        val screen = running.get()
        assertEquals(dev.id.toString(), timer.timer.contactIds)
        assertEquals(5, timer.timer.durationMinutes)
        assertTrue(app.activeSafetyTimer)
        val countdown = screen.findViewById<TextView>(R.id.timerCountdown)
        // 61 seconds off a 5:00 timer leaves 3:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("03:59", countdown.text)

        // A wrong PIN shows the error and keeps the timer running on the server.
        enterPin(screen, "9999")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.timerPinError).visibility)
        assertFalse(screen.isFinishing)
        assertEquals("running", state(timer))

        // The right PIN finishes the screen, clears the app flag and then ends the timer on the
        // server.
        enterPin(screen, "1234")
        assertTrue(screen.isFinishing)
        assertFalse(app.activeSafetyTimer)
        waitFor { state(timer) == "ended" }
    }

    @Test
    fun timerTileWithoutPinLeadsThroughThePinScreenToTheOverlay() {
        // Signing in again with no PIN makes the timer tile ask for one first.
        StandIn.signIn(user, securePin = null)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val tiles = main.get().findViewById<RecyclerView>(R.id.featureRecycler)
        waitFor { tiles.adapter!!.itemCount > 0 }
        (0 until tiles.adapter!!.itemCount).map { tiles.row(it) }
            .first { it.findViewById<TextView>(R.id.featureLabel).text == "Safety Timer" }.findViewById<View>(R.id.featureBox).performClick()
        // The dialog's message says a PIN is required. Its positive button leads to the PIN screen
        // and does not open the overlay.
        assertEquals(app.getString(R.string.must_set_secure_pin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(main.get().supportFragmentManager.findFragmentById(R.id.featureOverlay) == null)

        val pinScreen = Robolectric.buildActivity(SafetyPinActivity::class.java, started(SafetyPinActivity::class.java)).setup().get()
        val boxes = pinScreen.findViewById<FrameLayout>(R.id.safetyPinView).getChildAt(0) as LinearLayout
        "4321".forEachIndexed { i, digit -> (boxes.getChildAt(i) as EditText).setText(digit.toString()) }
        assertTrue(pinScreen.isFinishing)
        waitFor { main.get().supportFragmentManager.findFragmentById(R.id.featureOverlay) is SafetyTimerOverlayFragment }
        waitFor { synchronized(server) { server.pins[user.id] } == "4321" }
    }

    @Test
    fun timerRunningOutExpiresOnceAtItsEndThoughTheScreenIsRecreated() {
        val (running, timer) = startTimer(contacts("Cara Lee").single(), 1)
        while (server.web.takeRequest(100, TimeUnit.MILLISECONDS) != null) continue
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // A configuration change (the phone turned) recreates the screen.
        running.recreate()
        // 20 + 39 = 59 seconds of a one-minute timer, which leaves "00:01" even across the
        // recreation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39))
        assertEquals("00:01", running.get().findViewById<TextView>(R.id.timerCountdown).text)
        assertEquals("running", state(timer))

        // 2 more seconds reach 61 s, past the end, so the screen finishes and the server marks the
        // timer expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(running.get().isFinishing)
        assertFalse(app.activeSafetyTimer)
        waitFor { state(timer) == "expired" }
        // Another minute gives a second expiry, from the recreated screen, the chance to show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // Paths are collected until no request arrives for 300 ms.
        val requests = generateSequence { server.web.takeRequest(300, TimeUnit.MILLISECONDS)?.path }.toList()
        assertEquals(1, requests.count { it.contains("ExpireSafetyTimer") })
    }

    @Test
    fun slidingPanicDuringTimerStartsPanic() {
        val (running, timer) = startTimer(contacts("Cara Lee").single(), 5)
        val screen = running.get()
        val slider = screen.supportFragmentManager.findFragmentById(R.id.timerSlider)!!.requireView()
        // An accessibility click on the slider stands in for the slide gesture.
        slider.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Fails unless the app asks for the emergency buttons screen.
        started(EmergencyButtonsActivity::class.java)
        assertTrue(screen.isFinishing)
        assertFalse(app.activeSafetyTimer)
        // Panic leaves the server's timer record "running".
        assertEquals("running", state(timer))
    }
}
