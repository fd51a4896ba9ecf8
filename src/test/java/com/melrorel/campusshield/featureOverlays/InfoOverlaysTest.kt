package com.melrorel.campusshield.featureOverlays

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.BusTrackerStopsActivity
import com.melrorel.testing.StandIn
import com.melrorel.testing.crashes
import com.melrorel.testing.waitFor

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

/**
 * The resource, bus, map and health overlays as MainActivity opens them from "feature-click",
 * for a signed-in user of institution 1 against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class InfoOverlaysTest {
    /**
     * A fresh MainActivity is built before each test, after the sign-in, so it comes up for that
     * user.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        StandIn.signIn(StandIn.newUser(1))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun open(feature: String, label: String): View {
        // The featureLabel extra becomes the overlay's title.
        activity.sendBroadcast(Intent("feature-click").putExtra("feature", feature).putExtra("featureLabel", label))
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.featureOverlay)?.view != null }
        // Starts queued while the overlay opened are dropped, so later opened() calls see only the
        // starts caused by taps.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        return activity.supportFragmentManager.findFragmentById(R.id.featureOverlay)!!.requireView()
    }

    /**
     * Depth-first and in child order, so the index of a text follows its position on screen. The
     * order check in the resources test relies on this.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * This returns the parent of the TextView whose text matches exactly, taken to be the tappable
     * row.
     */
    private fun row(v: View, text: String): View = when {
        v is TextView && v.text.toString() == text -> v.parent as View
        // runCatching turns branches with no match into null. firstNotNullOf then throws if no
        // child holds the text.
        v is ViewGroup -> (0 until v.childCount).firstNotNullOf { runCatching { row(v.getChildAt(it), text) }.getOrNull() }
        else -> throw NoSuchElementException(text)
    }

    /**
     * Closing is seen by the container turning GONE.
     */
    private fun closed() = activity.findViewById<View>(R.id.featureOverlay).visibility == View.GONE

    private fun opened() = shadowOf(activity).nextStartedActivity

    @Test
    fun resourcesShowUnderTheirCategoriesAndOpenWhatTheyHold() {
        val overlay = open("resource", "Resources")
        // The title comes from the featureLabel extra.
        assertEquals("Resources", overlay.findViewById<TextView>(R.id.resourceLabel).text)
        waitFor { texts(overlay).containsAll(listOf("Counseling Center", "Wellness Guide", "Emergency Handbook")) }
        val shown = texts(overlay)
        // The positions of the headers and items in the flattened texts. They come out sorted only
        // if each category header precedes its own items.
        val order = listOf("Health", "Counseling Center", "Wellness Guide", "Safety", "Emergency Handbook").map { shown.indexOf(it) }
        assertEquals(order.sorted(), order)
        // Two resources share "Health", yet the header appears once.
        assertEquals(1, shown.count { it == "Health" })

        row(overlay, "Wellness Guide").performClick()
        opened().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("http://127.0.0.1/wellness", it.dataString) }
        row(overlay, "Counseling Center").performClick()
        opened().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5550123", it.dataString) }
        row(overlay, "Emergency Handbook").performClick()
        assertTrue(opened().dataString!!.endsWith("/user_content/resources/handbook.pdf"))

        overlay.findViewById<View>(R.id.closeResourceOverlay).performClick()
        // Both the hidden container and the removed fragment are awaited, so the fragment is gone
        // and not just hidden.
        waitFor { closed() && activity.supportFragmentManager.findFragmentById(R.id.featureOverlay) == null }
    }

    @Test
    fun resourcesClosedBeforeTheyArriveCrashNothing() {
        // Institution 2's one resource has no category.
        StandIn.signIn(StandIn.newUser(2))
        // The activity is rebuilt so it comes up for the institution 2 user.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val crashes = crashes {
            // The server holds its answer until the overlay is closed.
            synchronized(StandIn.server) {
                open("resource", "Resources").findViewById<View>(R.id.closeResourceOverlay).performClick()
                waitFor { closed() && activity.supportFragmentManager.findFragmentById(R.id.featureOverlay) == null }
            }
        }
        // The resources arrive after the overlay has gone, and they must not throw.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun busRoutesOpenTheirStops() {
        val overlay = open("bus", "Campus Shuttle")
        waitFor { texts(overlay).containsAll(listOf("North Loop", "Downtown Express")) }

        // Tapping a route starts the stops screen, and the route is carried in that intent.
        row(overlay, "North Loop").performClick()
        val stopsIntent = opened()
        assertEquals(BusTrackerStopsActivity::class.java.name, stopsIntent.component?.className)
        val stops = Robolectric.buildActivity(BusTrackerStopsActivity::class.java, stopsIntent).setup().get()
        val screen = stops.findViewById<View>(android.R.id.content)
        waitFor { texts(screen).containsAll(listOf("Library", "Science Hall")) }
        // Stops of other routes, here "Main Gate", must not appear.
        assertFalse(texts(screen).contains("Main Gate"))
        // The tracker label passed to the overlay is carried through to the stops screen.
        assertEquals("Campus Shuttle", stops.findViewById<TextView>(R.id.busTrackerLabel).text)
        stops.findViewById<View>(R.id.backToTracker).performClick()
        assertTrue(stops.isFinishing)

        overlay.findViewById<View>(R.id.closeInfoOverlay).performClick()
        waitFor { closed() }
    }

    @Test
    fun mapShowsThePins() {
        val overlay = open("map", "Safety Map")
        // Each pin shows its name and its coordinates as text.
        waitFor { texts(overlay).containsAll(listOf("Blue Light Phone A", "40.001, -75.002", "Security Office", "40.003, -74.999")) }

        overlay.findViewById<View>(R.id.closeInfoOverlay).performClick()
        waitFor { closed() }
    }

    @Test
    fun healthShowsItsCachedFeatureAndClosesLikeBack() {
        // The label is left empty, and the title still reads "Counseling", so the title comes from
        // the stored feature and not from the extra.
        val overlay = open("health", "")
        assertEquals("Counseling", overlay.findViewById<TextView>(R.id.infoOverlayLabel).text)
        row(overlay, "5550123").performClick()
        opened().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5550123", it.dataString) }

        overlay.findViewById<View>(R.id.closeInfoOverlay).performClick()
        // No waiting here, unlike the other overlays: this one is hidden straight away.
        assertTrue(closed())
    }
}
