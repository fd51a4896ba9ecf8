/*
 * Robolectric tests of the Bluetooth panic button flow against StandIn.server. They cover pairing
 * a Flic 2 button from BpbMain through BpbScanner, BluetoothService following the Bluetooth
 * adapter state, a button paired before the app starts, and a press on the test screen. The tests
 * drive Flic2Manager and FlicManager directly: they set buttonInRange or bluetoothState, add
 * buttons, or call press. The Flic2Manager button list lasts from one test to the next, so
 * forgetButtons empties it after each test.
 */
package com.melrorel.campusshield

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.widget.TextView

import com.melrorel.campusshield.bluetooth.BpbMain
import com.melrorel.campusshield.bluetooth.BpbScanner
import com.melrorel.campusshield.bluetooth.BpbSuccessTest
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.services.BluetoothService
import com.melrorel.testing.StandIn
import com.melrorel.testing.waitFor

import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Bluetooth panic buttons, through the Flic SDK stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Shadow of the notification manager, used to check the Bluetooth-off warning by its id.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // Read only for its side effect, so the server exists before any test runs.
        StandIn.server
    }

    /** The managers keep their buttons, as the device does; later tests start with none. */
    @After
    fun forgetButtons() {
        Flic2Manager.getInstance().buttons.clear()
    }

    @Test
    fun pairingThroughScannerRecordsButtonOnServer() {
        val user = StandIn.signIn()
        val main = Robolectric.buildActivity(BpbMain::class.java).setup().get()
        main.findViewById<TextView>(R.id.addButton).performClick()
        // The scanner is built from the intent that the addButton click started.
        val scanner = Robolectric.buildActivity(BpbScanner::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // The button must be in range before the scan, or the scan finds nothing to pair.
        Flic2Manager.getInstance().buttonInRange = Flic2Button("flic-1")
        scanner.findViewById<TextView>(R.id.scanButton).performClick()
        // The server stores buttons per user id, so the check looks under the signed-in user.
        waitFor { synchronized(StandIn.server) { StandIn.server.buttons[user.id]?.any { it.uuid == "flic-1" } == true } }
        // A successful pairing starts BluetoothService and then opens BpbSuccessTest.
        assertEquals(BluetoothService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(BpbSuccessTest::class.java.name, shadowOf(scanner).nextStartedActivity.component!!.className)
    }

    @Test
    fun bluetoothStateStartsAndStopsServiceWithWarning() {
        // A paired button must exist before the state changes below have any effect.
        Flic2Manager.getInstance().buttons.add(Flic2Button("flic-2"))
        val manager = FlicManager.getManager()

        manager.bluetoothState = BluetoothAdapter.STATE_ON
        assertEquals(BluetoothService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        manager.bluetoothState = BluetoothAdapter.STATE_OFF
        // Turning Bluetooth off stops the service and posts the warning notification 7771.
        assertEquals(BluetoothService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNotNull(notifications.getNotification(7771))
        manager.bluetoothState = BluetoothAdapter.STATE_ON
        // Turning Bluetooth back on removes the warning and starts the service again.
        assertNull(notifications.getNotification(7771))
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun buttonPairedBeforeTheAppStartsAgainStartsTheServiceAndItsPressPanics() {
        val button = Flic2Button("flic-3")
        Flic2Manager.getInstance().buttons.add(button)

        // onCreate finds the button already known to Flic2Manager and starts the service without
        // any pairing.
        app.onCreate()
        assertEquals(BluetoothService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        button.press()
        // The press alone, with no screen open, leads to EmergencyActivity being started.
        waitFor { shadowOf(app).nextStartedActivity?.component?.className == EmergencyActivity::class.java.name }
    }

    @Test
    fun pressOnTestScreenPlaysTestSoundAndShowsSuccess() {
        StandIn.signIn()
        // The test sound gets a 500 ms duration with no preparation delay, so its playback can
        // complete.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val button = Flic2Button("flic-4")
        // Attaches the press listener to the button directly, without going through pairing.
        BluetoothService.getInstance().setupEventListenerForFlic2(button)
        val test = Robolectric.buildActivity(BpbSuccessTest::class.java).setup().get()

        button.press()
        // The press is sent to the server as a button check-in for flic-4.
        waitFor { synchronized(StandIn.server) { StandIn.server.buttonCheckIns.any { it.uuid == "flic-4" } } }
        assertEquals(app.getString(R.string.bpb_test_success), test.findViewById<TextView>(R.id.testStatus).text.toString())
        // Besides the success text, the press makes the device vibrate.
        assertEquals(true, shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
    }
}
