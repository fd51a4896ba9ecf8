/*
 * Robolectric tests for App's start-up work against StandIn.server. They cover moving a legacy
 * preference file into the current one, fetching institution settings and copying the
 * institution's contact into the contacts provider, checking in, and the receivers App registers.
 * All tests read one preference file through prefs and key. requestsDuring first drains requests
 * already recorded by the server, so it returns only those sent while its action runs. Each test
 * signs in or sets preferences, then calls App and waits for background results with waitFor.
 */
package com.melrorel.campusshield

import android.Manifest
import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.testing.StandIn
import com.melrorel.testing.waitFor

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.RecordedRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * App start against the stand-in server. The phone's contacts provider, which Robolectric lacks,
 * is played by ContactsStandIn.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /** Raw contacts and their data rows, selected by the id in the first selection argument. */
    class ContactsStandIn : ContentProvider() {
        /**
         * Number of raw contacts inserted so far. Valid ids run from 1 to this value, so the first
         * insert returns id 1.
         */
        private var rawContacts = 0L
        /**
         * Every inserted data row in insert order; a row's index at insert time becomes the id in
         * its returned uri.
         */
        private val data = mutableListOf<ContentValues>()

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * Updates change nothing and report zero rows.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        /**
         * A uri ending in raw_contacts only raises the counter and appends the new id. Any other
         * uri appends the current list size and then stores values, so the first data row gets id
         * 0; values must be non-null there.
         */
        @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri =
            if (uri.lastPathSegment == "raw_contacts") ContentUris.withAppendedId(uri, ++rawContacts)
            else ContentUris.withAppendedId(uri, data.size.toLong()).also { data.add(values!!) }

        /**
         * Selection and sort are ignored, so args must hold the raw contact id first.
         */
        @Synchronized override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            // One row holding the id when it lies in 1..rawContacts: after one insert, id 1 yields
            // a row and id 2 an empty cursor. Otherwise each data row of that raw contact is
            // returned, with each column read from its stored values by projection name.
            if (uri.lastPathSegment == "raw_contacts") { if (args!![0].toLong() in 1..rawContacts) cursor.addRow(arrayOf(args[0])) }
            else rows(args!![0]).forEach { row -> cursor.addRow(projection!!.map { row.get(it) }.toTypedArray()) }
            return cursor
        }

        /**
         * Removes all data rows of the raw contact in args[0] and returns their number; raw
         * contacts themselves stay, so count does not drop.
         */
        @Synchronized override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
            rows(args!![0]).also { data.removeAll(it) }.size

        /**
         * RAW_CONTACT_ID is read back with getAsString, so an id stored as a number still matches
         * the string argument.
         */
        private fun rows(id: String) = data.filter { it.getAsString(Data.RAW_CONTACT_ID) == id }

        /**
         * Values of one column from a raw contact's rows of one MIME type, in insert order, which
         * the tests compare as lists.
         */
        @Synchronized fun values(id: String, mimeType: String, column: String) =
            rows(id).filter { it.getAsString(Data.MIMETYPE) == mimeType }.map { it.getAsString(column) }

        /**
         * Counts every raw contact ever inserted. A value of 1 after a second fetch shows the
         * existing contact was reused and not created again.
         */
        @Synchronized fun count() = rawContacts
    }

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The preference file the app uses, named by the preference_file_key resource.
     */
    private val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    /**
     * Preference keys are string resources, so each lookup goes through getString.
     */
    private fun key(id: Int) = app.getString(id)

    /**
     * The stored institution contact id, or empty when none is stored; the empty default keeps the
     * !! from failing.
     */
    private fun contactId() = prefs.getString(key(R.string.institution_contact_id), "")!!

    /** The requests that reach the server while [action] runs. */
    private fun requestsDuring(action: () -> Unit): List<RecordedRequest> {
        val web = StandIn.server.web
        // Discards leftover requests, waiting up to 100 ms for each, so that earlier work is not
        // counted as the action's.
        while (web.takeRequest(100, TimeUnit.MILLISECONDS) != null) continue
        action()
        // Collects requests until none arrives within 300 ms of the last one.
        return generateSequence { web.takeRequest(300, TimeUnit.MILLISECONDS) }.toList()
    }

    @Test
    fun legacyUserIsMigratedOnce() {
        // Read only for its side effect, so the server exists before onCreate runs.
        StandIn.server
        val legacy = app.getSharedPreferences(key(R.string.legacy_preference_file_key), Context.MODE_PRIVATE)
        // Legacy data keeps first and last names apart and stores the institute id as a string.
        legacy.edit().putBoolean(key(R.string.legacy_is_login), true)
            .putString(key(R.string.legacy_first_name), "Mara").putString(key(R.string.legacy_last_name), "Quill")
            .putString(key(R.string.legacy_phone), "+15550142").putString(key(R.string.legacy_email), "mara@old.example")
            .putString(key(R.string.legacy_pin), "2468").putString(key(R.string.legacy_institute_id), "2")
            .putString(key(R.string.legacy_profile_pic_url), "mara.png").commit()

        // Calling onCreate again repeats the app's start, which performs the migration.
        app.onCreate()

        // First and last names are joined with one space: Mara and Quill become Mara Quill.
        assertEquals("Mara Quill", prefs.getString(key(R.string.full_name), null))
        assertEquals("+15550142", prefs.getString(key(R.string.phone), null))
        assertEquals("mara@old.example", prefs.getString(key(R.string.email), null))
        assertEquals("2468", prefs.getString(key(R.string.secure_pin), null))
        assertEquals("mara.png", prefs.getString(key(R.string.profile_pic_url), null))
        // The string "2" from the legacy file is stored as the int 2.
        assertEquals(2, prefs.getInt(key(R.string.institution_id), 0))
        assertTrue(prefs.getBoolean(key(R.string.is_logged_in), false))
        // The default here is true, so a false result means the key is present and set to false.
        assertFalse(legacy.getBoolean(key(R.string.legacy_is_login), true))

        // The user renames themself; a second start leaves that alone.
        prefs.edit().putString(key(R.string.full_name), "Mara Q").commit()
        app.onCreate()
        assertEquals("Mara Q", prefs.getString(key(R.string.full_name), null))
    }

    @Test
    fun institutionSettingsAndContactFollowTheServer() {
        // Registers ContactsStandIn under the contacts authority, so the app's contact reads and
        // writes reach it.
        val contacts = Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        // With both permissions granted the contact is written; the next test grants none.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // newUser(1) creates a user of institution 1.
        StandIn.signIn(StandIn.newUser(1))
        // Clears the stored settings so the test sees only what this fetch stores.
        prefs.edit().remove(key(R.string.institution_settings)).commit()

        app.getInstitutionSettings()
        // The settings are stored before "refresh-settings" goes out.
        waitFor { contactId().isNotEmpty() && shadowOf(app).broadcastIntents.any { it.action == "refresh-settings" } }

        val stored = Store().deserializeInstitutionSettings(prefs.getString(key(R.string.institution_settings), null))
        assertEquals("Northfield College", stored.institutionName)
        assertEquals("https://portal.example/user_content/logos/northfield.png", prefs.getString(key(R.string.institution_logo_url), null))
        val id = contactId()
        assertEquals(listOf("Northfield Campus Police"), contacts.values(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME))
        // Both of institution 1's numbers become two phone rows of one raw contact, in server
        // order.
        assertEquals(listOf("5550100", "5550199"), contacts.values(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER))

        val settings = StandIn.server.institution(1)!!.settings
        val numbers = settings.institutionContactNumbers
        try {
            // The server object's lock is held because the server reads these settings on its own
            // threads.
            synchronized(StandIn.server) { settings.institutionContactNumbers = listOf("5550100", "5550177") }
            app.getInstitutionSettings()
            // Polls until 5550199 has been replaced by 5550177 in the contact's phone rows.
            waitFor { contacts.values(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER) == listOf("5550100", "5550177") }
            assertEquals(id, contactId())
            // A count of one shows the existing raw contact was rewritten and no second one was
            // inserted.
            assertEquals(1L, contacts.count())
        } finally {
            // The server is shared, so institution 1's numbers are restored even when an assertion
            // above fails.
            synchronized(StandIn.server) { settings.institutionContactNumbers = numbers }
        }
    }

    @Test
    fun settingsWithoutContactPermissionsWriteNoContact() {
        // The provider is registered, but no contacts permission is granted in this test.
        val contacts = Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        val user = StandIn.signIn(StandIn.newUser(2))
        prefs.edit().remove(key(R.string.institution_settings)).commit()
        // As at a start: the client is built before the stored token is configured.
        MelroRelApiService.configureMobileAuthToken("")

        val requests = requestsDuring {
            app.getInstitutionSettings()
            waitFor { prefs.contains(key(R.string.institution_settings)) }
        }

        // The header carries the signed-in user's stored token with the 911Auth prefix, although
        // the client was configured with an empty token.
        assertEquals("911Auth ${user.mobileAuthToken}", requests.first { it.path!!.contains("GetInstitutionSettings") }.getHeader("Authorization"))

        assertEquals("", contactId())
        // Neither a contact id nor a raw contact exists without the permissions.
        assertEquals(0L, contacts.count())
    }

    @Test
    fun noInstitutionFetchesNothing() {
        StandIn.signIn()
        // An institution id of 0, with no stored settings, is the case under test.
        prefs.edit().putInt(key(R.string.institution_id), 0).remove(key(R.string.institution_settings)).commit()

        // No GetInstitutionSettings request may reach the server while the fetch runs.
        assertFalse(requestsDuring { app.getInstitutionSettings() }.any { it.path!!.contains("GetInstitutionSettings") })
    }

    @Test
    fun checkInReachesTheServerOnlyWithToken() {
        val user = StandIn.signIn()

        app.checkIn()
        // Matches the check-in by token, so check-ins from other tests are skipped.
        waitFor { synchronized(StandIn.server) { StandIn.server.checkIns.any { it.mobileAuthToken == user.mobileAuthToken } } }
        val checkIn = synchronized(StandIn.server) { StandIn.server.checkIns.last { it.mobileAuthToken == user.mobileAuthToken } }
        // The app sends com.campus_shield as its bundle id.
        assertEquals("com.campus_shield", checkIn.bundleId)
        assertEquals(user.institutionId, checkIn.institutionId)

        prefs.edit().remove(key(R.string.mobile_auth_token)).commit()
        // Once the stored token is removed, checkIn sends no CheckIn request.
        assertFalse(requestsDuring { app.checkIn() }.any { it.path!!.contains("CheckIn") })
    }

    @Test
    fun registeredReceiversReachTheirHandlers() {
        app.sendBroadcast(Intent("update-active-panic").putExtra("activePanic", true))
        app.sendBroadcast(Intent("schedule-notification").putExtra("title", "Badge").putExtra("oneLiner", "Expires")
            .putExtra("content", "Your badge expires").putExtra("delay", 60000L).putExtra("type", "assessment"))
        // Broadcasts reach the registered receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(app.activePanic)
        // The schedule-notification broadcast, with its 60000 ms delay, leaves an alarm with the
        // AlarmManager.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }
}
