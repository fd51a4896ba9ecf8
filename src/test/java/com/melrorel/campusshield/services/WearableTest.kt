/*
 * Runs WearableDataListenerService under Robolectric by calling its onMessageReceived and
 * onDataChanged directly with hand-built events, then checks the effects on the App: activities
 * started from it, its activePanic flag and the data items put. The shadow replaces
 * Wearable.getDataClient so that each putDataItem lands in the companion list put. That list is
 * shared by every test in the sandbox and never cleared, so readers take its last entry. The
 * preference test signs in before setting up MainActivity, whose setup is expected to put the
 * preferences.
 */
package com.melrorel.campusshield.services

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.testing.StandIn
import com.melrorel.testing.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The watch link with Play services' part played by the test: messages and data events are
 * handed to the service as Play services hands them, and the data client records what is put.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WearableTest.PlayServicesWearable::class], instrumentedPackages = ["com.google.android.gms.wearable.Wearable"])
class WearableTest {
    /**
     * shadowOf(app).nextStartedActivity returns and removes the oldest activity started through
     * this application, or null when none is left.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    @Implements(Wearable::class)
    class PlayServicesWearable {
        companion object {
            val put = mutableListOf<PutDataRequest>()

            /**
             * Only the Activity overload is replaced, so a call to getDataClient with another
             * argument type is not recorded here.
             */
            @JvmStatic @Implementation
            fun getDataClient(activity: Activity): DataClient = object : DataClient(activity, GoogleApi.Settings.DEFAULT_SETTINGS) {
                // Records the request and returns a task already completed with a null item, so
                // listeners the caller attaches run at once.
                override fun putDataItem(request: PutDataRequest): Task<DataItem> { put.add(request); return Tasks.forResult(null) }
                override fun getDataItem(uri: Uri): Task<DataItem> = TODO()
                override fun getDataItems() = TODO()
                override fun getDataItems(uri: Uri) = TODO()
                override fun getDataItems(uri: Uri, filter: Int) = TODO()
                override fun deleteDataItems(uri: Uri) = TODO()
                override fun deleteDataItems(uri: Uri, filter: Int) = TODO()
                override fun getFdForAsset(asset: Asset) = TODO()
                override fun getFdForAsset(asset: DataItemAsset) = TODO()
                override fun addListener(listener: OnDataChangedListener) = TODO()
                override fun addListener(listener: OnDataChangedListener, uri: Uri, filter: Int) = TODO()
                override fun removeListener(listener: OnDataChangedListener) = TODO()
            }
        }
    }

    /**
     * Each call builds a new service and runs its onCreate, so no state carries over between two
     * calls in one test.
     */
    private fun service() = Robolectric.buildService(WearableDataListenerService::class.java).create().get()

    /**
     * The payload is the string's UTF-8 bytes, and the request id 1 and node "watch" are fixed.
     */
    private fun message(path: String, data: String) = object : MessageEvent {
        override fun getRequestId() = 1
        override fun getPath() = path
        override fun getData() = data.toByteArray()
        override fun getSourceNodeId() = "watch"
    }

    private fun dataEvents(path: String, map: DataMap): DataEventBuffer {
        val item = object : DataItem {
            override fun getUri() = Uri.parse("wear://watch$path")
            override fun getData() = map.toByteArray()
            override fun setData(data: ByteArray?) = this
            override fun getAssets() = emptyMap<String, DataItemAsset>()
            override fun freeze() = this
            override fun isDataValid() = true
        }
        val event = object : DataEvent {
            override fun getDataItem() = item
            override fun getType() = DataEvent.TYPE_CHANGED
            override fun freeze() = this
            override fun isDataValid() = true
        }
        return DataEvents(listOf(event))
    }

    @Test
    fun launchAppMessageOpensMainActivity() {
        service().onMessageReceived(message("/launch_app", ""))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun dialMessageCallsOnlyTelUris() {
        service().onMessageReceived(message("/dial_number", "5550100"))
        // A number without the tel: scheme must start nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        service().onMessageReceived(message("/dial_number", "tel:5550100"))
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:5550100"), call.data)
    }

    @Test
    fun watchPanicMarksPhonePanicActive() {
        service().onDataChanged(dataEvents("/sync_panic", DataMap().apply { putString("activePanic", "true") }))
        // The flag may be set by a posted task, so waitFor idles the main looper until it is true
        // and fails after 10 s.
        waitFor { app.activePanic }
    }

    @Test
    fun signedInPreferencesAreSyncedToWatch() {
        val user = StandIn.signIn()
        // setup() runs create, start and resume after the preferences written by signIn are in
        // place.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val request = PlayServicesWearable.put.last()
        assertEquals("/sync_preferences", request.uri.path)
        assertTrue(request.isUrgent)
        val map = DataMap.fromByteArray(request.data)
        val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        assertEquals(user.id, map.getInt("userId"))
        assertEquals(user.uuid, map.getString("deviceId"))
        assertEquals(user.phone, map.getString("phoneNumber"))
        assertEquals(user.mobileAuthToken, map.getString("mobileAuthToken"))
        // signIn stores 1234 as the secure PIN unless it is given another.
        assertEquals("1234", map.getString("securePin"))
        // Compared with what signIn stored; both sides are null when the server knows no
        // institution for the user.
        assertEquals(prefs.getString(app.getString(R.string.institution_settings), null), map.getString("institutionSettings"))
    }
}
