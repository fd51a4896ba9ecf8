/*
 * Robolectric tests of the panic flow from the start of a panic to its archiving, against
 * StandIn.server and its hub. They cover the MainActivity slider and emergency button list,
 * EmergencyActivity and the PanicService it starts, location tracking, dispatch numbers, local
 * assist and the home screen PanicWidget. signIn stores an institution's settings, changed if a
 * test asks, as the app's own. panic builds the activity, finds the PanicService intent it
 * started, runs that service and waits for a panic-response broadcast. setUp clears the fake
 * location and tearDown destroys the service, so neither carries over to the next test.
 */
package com.melrorel.campusshield

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.features.EmergencyButtonAdapter
import com.melrorel.campusshield.features.EmergencyButtonsActivity
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.models.InstitutionSettings
import com.melrorel.shared.services.PanicService
import com.melrorel.testing.StandIn
import com.melrorel.testing.crashes
import com.melrorel.testing.waitFor
import com.squareup.picasso.PicassoProvider

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Panics run against the stand-in server and hub. Play services is a host Robolectric lacks: its
 * part, the device's last location, is played by ShadowFusedLocation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PanicTest.ShadowFusedLocation::class, PanicTest.ShadowNoAddress::class], instrumentedPackages = ["com.google.android.gms.location"])
class PanicTest {

    /** A geocoder that finds no address, which its contract gives as null. */
    @Implements(Geocoder::class)
    class ShadowNoAddress {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address>? = null
    }

    /**
     * Answers getLastLocation with an already completed task that holds location.
     */
    @Implements(FusedLocationProviderClient::class)
    class ShadowFusedLocation {
        @Implementation
        fun getLastLocation(): Task<Location> = Tasks.forResult(location)

        companion object {
            // Shared by all tests, which is why setUp sets it back to null.
            var location: Location? = null
        }
    }

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Kept so that tearDown can destroy the service that panic started.
     */
    private var service: ServiceController<PanicService>? = null

    @Before
    fun setUp() {
        StandIn.server
        ShadowFusedLocation.location = null
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    /**
     * change receives the server's settings for the institution and returns the copy to store. A
     * test can thus alter one field on the device while the server keeps the original.
     */
    private fun signIn(institutionId: Int, change: (InstitutionSettings) -> InstitutionSettings = { it }) {
        StandIn.signIn(StandIn.newUser(institutionId))
        val settings = change(StandIn.server.institution(institutionId)!!.settings)
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.institution_settings), Store().serializeInstitutionSettings(settings)).commit()
    }

    /** Opens the emergency screen as a start would, runs the PanicService it starts, and waits for the hub's answer. */
    private fun panic(start: Intent = Intent(app, EmergencyActivity::class.java)): EmergencyActivity {
        val activity = Robolectric.buildActivity(EmergencyActivity::class.java, start).setup().get()
        // Takes started services in order until PanicService's intent; any services started before
        // it are consumed and skipped.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == PanicService::class.java.name }
        // Runs onStartCommand with flags 0 and start id 1, as the system would for a first start.
        service = Robolectric.buildService(PanicService::class.java, intent).create().startCommand(0, 1)
        waitFor { response() != null }
        return activity
    }

    /**
     * The latest panic-response broadcast, or null before any has been sent.
     */
    private fun response() = shadowOf(app).broadcastIntents.lastOrNull { it.action == "panic-response" }

    private fun status(activity: EmergencyActivity) = activity.findViewById<TextView>(R.id.emergencyStatus).text.toString()

    /**
     * Consumes started activities until the first one of the given class; it throws
     * NoSuchElementException if none was started.
     */
    private fun started(activity: Class<*>) = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == activity.name }

    @Test
    fun sliderPanicInsideGeofenceSharesLocationUntilArchived() {
        signIn(1)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The test treats 40.0, -75.0 as a point inside institution 1's geofence.
        ShadowFusedLocation.location = Location("gps").apply { latitude = 40.0; longitude = -75.0 }
        val crashes = crashes(0) {
            // Slide to the end of the track; a second later the handle is back at its start.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val drag = main.findViewById<View>(R.id.viewDrag)
            val start = drag.x
            // An x of 10000 lies far past the track's end, so the move drags the handle as far as
            // it can go.
            drag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10000f, 0f, 0))
            assertTrue(drag.x > start)
            drag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10000f, 0f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(start, drag.x)

            // Robolectric does not start the manifest's Picasso provider, which the button icons need.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            // The full slide started EmergencyButtonsActivity, which is built here from that
            // intent.
            val buttons = Robolectric.buildActivity(EmergencyButtonsActivity::class.java, started(EmergencyButtonsActivity::class.java)).setup()
            val list = buttons.get().findViewById<RecyclerView>(R.id.emergencyButtonsRecycler)
            // The adapter only appears once the button list has loaded.
            waitFor { list.adapter != null }
            val adapter = list.adapter as EmergencyButtonAdapter
            // A recycled row that showed an icon shows none for a button that has none.
            val recycled = adapter.createViewHolder(list, 0)
            recycled.itemView.findViewById<ImageView>(R.id.buttonImage).setImageDrawable(ColorDrawable(Color.RED))
            // The last position holds the Other button, which has no icon.
            adapter.bindViewHolder(recycled, adapter.itemCount - 1)
            assertEquals("Other", recycled.itemView.findViewById<TextView>(R.id.buttonText).text)
            assertNull(recycled.itemView.findViewById<ImageView>(R.id.buttonImage).drawable)

            // Pick an emergency button.
            (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).also { h -> adapter.bindViewHolder(h, it) }.itemView }
                .first { it.findViewById<TextView>(R.id.buttonText).text == "Medical" }.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The system destroys the finished screen; past its countdown's time nothing opens a second one.
            buttons.pause().stop().destroy()
            // Eight seconds of main looper time go past the countdown, so a late start would show
            // up below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
            // Runs the EmergencyActivity that the Medical click started.
            val activity = panic(started(EmergencyActivity::class.java))
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == EmergencyActivity::class.java.name })
            // Inside the geofence the hub asks for tracking, so the status says the location is
            // being shared.
            assertTrue(response()!!.getBooleanExtra("shouldStartTracker", false))
            assertEquals(app.getString(R.string.emergency_location_being_shared), status(activity))
            assertTrue(app.activePanic)

            // The geocoder finds no address for the panic's location.
            val session = PanicService.instance.sessionId!!
            // Feeds the same location to PanicService as a location update; the geocoder's null
            // result must not stop the tracker from being sent.
            service!!.get().locationCallback.onLocationResult(LocationResult.create(listOf(ShadowFusedLocation.location)))
            waitFor { synchronized(StandIn.server) { StandIn.server.trackers.any { it.sessionId == session && it.lat == 40.0 } } }
            // The button's label, Medical, is sent as the emergency type.
            assertEquals("Medical", StandIn.server.panics[session]!!.panic.emergencyType)

            // Archiving on the server both finishes the emergency screen and clears activePanic.
            StandIn.server.archivePanic(session)
            waitFor { activity.isFinishing }
            assertFalse(app.activePanic)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun buttonsTheServerCannotGiveLeaveOnlyTheEmergencyScreen() {
        signIn(1)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The user's session has expired on the server.
        MelroRelApiService.configureMobileAuthToken("expired")
        val buttons = Robolectric.buildActivity(EmergencyButtonsActivity::class.java).setup()
        // The server rejects the expired token, so the buttons screen finishes.
        waitFor { buttons.get().isFinishing }
        // Consumes the EmergencyActivity start and fails if there was none.
        started(EmergencyActivity::class.java)
        buttons.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        // Once the countdown time has passed, no second emergency screen may open.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == EmergencyActivity::class.java.name })
    }

    @Test
    fun runningLocalAssistBroughtBackIsShownAsLocalAssist() {
        signIn(1)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowFusedLocation.location = Location("gps").apply { latitude = 40.0; longitude = -75.0 }
        // panicType 5 together with isLocalAssist marks the panic as local assist.
        panic(Intent(app, EmergencyActivity::class.java).putExtra("panicType", 5).putExtra("isLocalAssist", true))
        assertTrue(app.activePanic)

        // Another screen comes to the front; App brings the emergency screen back without extras.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Built from the intent App started; it still shows the local assist title and status.
        val back = Robolectric.buildActivity(EmergencyActivity::class.java, started(EmergencyActivity::class.java)).setup().get()
        assertEquals(app.getString(R.string.local_assist), back.findViewById<TextView>(R.id.emergencyTitle).text.toString())
        assertEquals(app.getString(R.string.local_assist_location_being_shared), status(back))
    }

    @Test
    fun panicOutsideGeofenceFailsWithDispatchNumber() {
        // The hub's number wins over the stored one.
        signIn(1) { it.copy(localEmergencyNumber = "5550999") }
        // No location is set and no location permission is granted for this panic.
        val activity = panic()
        // The status shows the hub's 5550100 and not the stored 5550999.
        assertEquals(app.getString(R.string.emergency_no_contact_made, "5550100"), status(activity))
        activity.findViewById<View>(R.id.callButton).performClick()
        // The call button dials the same number the status names.
        assertEquals("tel:5550100", shadowOf(app).nextStartedActivity.dataString)
        // A failed panic leaves activePanic false.
        assertFalse(app.activePanic)
    }

    @Test
    fun localAssistWithoutFallbackNumberShowsErrorNotification() {
        // The stored settings have no local assist fallback number.
        signIn(1) { it.copy(localAssistFallbackNumber = null) }
        // The extras MainActivity gives the local assist tile's panic.
        panic(Intent(app, EmergencyActivity::class.java).putExtra("panicType", 5).putExtra("isLocalAssist", true))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The error notification 7772 arrives after the hub's answer, so the test polls for it.
        waitFor { notifications.getNotification(7772) != null }
        val notification = notifications.getNotification(7772)
        assertEquals(app.getString(R.string.local_assist_error_title), shadowOf(notification).contentTitle)
    }

    @Test
    fun directTo911UsesLocalNumberExceptForLocalAssist() {
        // Institution 2 has no geofence, directTo911 and hub number 5550200.
        signIn(2) { it.copy(localEmergencyNumber = "5559110") }
        // A plain panic at a directTo911 institution uses the stored local number 5559110.
        panic()
        assertEquals("5559110", response()!!.getStringExtra("dispatchNumber"))
        // The first panic is archived and its service destroyed before the second one starts.
        StandIn.server.archivePanic(PanicService.instance.sessionId!!)
        waitFor { !app.activePanic }
        service!!.destroy()
        // Clearing broadcasts makes response() find only the second panic's answer.
        shadowOf(app).clearBroadcastIntents()

        // panicType 5 alone, without isLocalAssist, already gets the hub number 5550200.
        panic(Intent(app, EmergencyActivity::class.java).putExtra("panicType", 5))
        assertEquals("5550200", response()!!.getStringExtra("dispatchNumber"))
    }

    /** Robolectric records the widget's explicit broadcasts but does not hand them to its manifest receiver: the system's part. */
    private fun deliverToWidget() {
        // Runs the main looper so that the widget's pending broadcasts are recorded.
        shadowOf(Looper.getMainLooper()).idle()
        // Hands the latest broadcast addressed to PanicWidget to a new PanicWidget instance.
        PanicWidget().onReceive(app, shadowOf(app).broadcastIntents.last { it.component?.className == PanicWidget::class.java.name })
        // Runs the work that the widget's onReceive posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun widgetConfirmsThenPanicsOnYesOrIdlesOnNoInEverySize() {
        StandIn.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = AppWidgetManager.getInstance(app)
        // Minimum widths of 400, 250 and 110 select the large, medium and small layouts, whose
        // view ids end in that size name.
        for ((width, size) in listOf(400 to "large", 250 to "medium", 110 to "small")) {
            // Each size gets a new widget, which starts with the small layout.
            val id = shadowOf(manager).createWidget(PanicWidget::class.java, R.layout.panic_widget_small)
            manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width) })
            // The update broadcast makes the widget redraw for the width it was just given.
            app.sendBroadcast(Intent("update-panic-widget"))
            deliverToWidget()
            // Ids are looked up by name, because the id names change with the size.
            fun view(name: String) = shadowOf(manager).getViewFor(id).findViewById<View>(app.resources.getIdentifier(name, "id", app.packageName))
            fun click(name: String) = view(name).performClick().also { deliverToWidget() }
            fun confirming() = view("widget_confirmation").visibility == View.VISIBLE && view("widget_panic_button_$size").visibility == View.GONE
            fun idle() = view("widget_confirmation").visibility == View.GONE && view("widget_panic_button_$size").visibility == View.VISIBLE

            assertTrue(idle())
            click("widget_panic_button_$size")
            assertTrue(confirming())
            click("widget_confirmation_no_button_${size}_view")
            assertTrue(idle())

            click("widget_panic_button_$size")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // A confirmation left unanswered for 5 seconds falls back to the idle layout.
            assertTrue(idle())

            click("widget_panic_button_$size")
            click("widget_confirmation_yes_button_${size}_view")
            // Yes starts EmergencyActivity.
            waitFor { shadowOf(app).nextStartedActivity?.component?.className == EmergencyActivity::class.java.name }
            // Five more seconds let the widget return to idle before the next size is tried.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
    }
}
