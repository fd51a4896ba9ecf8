package com.melrorel.campusshield.featureOverlays

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.assessment.AssessmentScannerActivity
import com.melrorel.campusshield.helpers.BootReceiver
import com.melrorel.campusshield.helpers.NotificationPublisher
import com.melrorel.campusshield.main.AssessmentHomeFragment
import com.melrorel.shared.models.AssessmentResult
import com.melrorel.testing.StandIn
import com.melrorel.testing.crashes
import com.melrorel.testing.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The self-assessment from the "assessment" tile against the stand-in: institution 1 passes on
 * all "No" (24 h badge), institution 2 on "Yes" and then needs a temperature reading.
 */
@RunWith(RobolectricTestRunner::class)
class AssessmentTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * This is the same preference file the app writes its assessment state to. Every assertion on
     * badge, lockout and expiry reads it.
     */
    private val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    /**
     * The shadow of the app's AlarmManager lets the tests look at scheduled alarms and their
     * PendingIntents without any real delivery.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private lateinit var activity: MainActivity

    /**
     * Preference keys are string resources, so the tests resolve them the same way the app does.
     */
    private fun key(id: Int) = app.getString(id)

    /**
     * Sign-in has to come before setup(), so MainActivity comes up for the new user. The signed-in
     * user is returned for tests that seed server data by user id.
     */
    private fun start(institutionId: Int) = StandIn.signIn(StandIn.newUser(institutionId)).also {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * This is null when the featureOverlay container holds no fragment or holds a fragment of
     * another type.
     */
    private fun overlay(): View? = (activity.supportFragmentManager.findFragmentById(R.id.featureOverlay) as? AssessmentOverlayFragment)?.view

    /**
     * This is null unless the outcome view is visible. Tests therefore use null to mean "no result
     * shown yet".
     */
    private fun outcome(): String? = overlay()?.findViewById<TextView>(R.id.assessmentOutcome)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Opens the tile and answers every question with [button] ([first] for the first one). */
    private fun takeAssessment(institutionId: Int, button: Int, first: Int = button) {
        start(institutionId)
        // A "feature-click" broadcast with feature "assessment" opens the tile the same way a tap
        // on the home screen does.
        activity.sendBroadcast(Intent("feature-click").putExtra("feature", "assessment"))
        waitFor { overlay()?.findViewById<View>(R.id.assessmentQuestion)?.visibility == View.VISIBLE }
        // The first question gets [first] and every later one gets [button]. This is how a single
        // "Yes" can be put before all "No" answers.
        overlay()!!.findViewById<Button>(first).performClick()
        // The number of questions is not fixed here. The loop runs until the app hides the
        // question view, and it would never end if the view stayed visible.
        while (overlay()!!.findViewById<View>(R.id.assessmentQuestion).visibility == View.VISIBLE) {
            overlay()!!.findViewById<Button>(button).performClick()
        }
        waitFor { outcome() != null }
    }

    @Test
    fun passingAnswersGiveABadgeWithExpiryAndReminder() {
        // For institution 1, answering "No" to every question is the passing path.
        takeAssessment(1, R.id.assessmentNo)

        assertTrue(outcome()!!.contains("cleared until"))
        assertTrue(prefs.getBoolean(key(R.string.assessment_has_badge), false))
        assertFalse(prefs.getBoolean(key(R.string.assessment_locked_out), true))
        // The stored expiry minus now is the time left on the badge.
        val expiry = prefs.getLong(key(R.string.assessment_expire_date), 0) - System.currentTimeMillis()
        // The window is 82,800,000 to 86,400,000 ms, which is 23 to 24 hours. It leaves up to an
        // hour of slack for time spent in the test.
        assertTrue(expiry in 23 * 3600000L..24 * 3600000L)
        assertEquals("standard", prefs.getString(key(R.string.assessment_privacy_level), null))

        val alarm = alarms.peekNextScheduledAlarm()!!
        // The trigger time is compared with elapsedRealtime, so the reminder alarm is expected on
        // the elapsed-realtime clock, 23 to 24 hours out.
        assertTrue(alarm.triggerAtTime - SystemClock.elapsedRealtime() in 23 * 3600000L..24 * 3600000L)
        // savedIntent is the broadcast wrapped in the alarm's PendingIntent, which is what the
        // system would deliver.
        val publish = shadowOf(alarm.operation).savedIntent
        assertEquals(NotificationPublisher::class.java.name, publish.component?.className)
        assertEquals("assessment", publish.getStringExtra(NotificationPublisher.NOTIFICATION_TYPE))
    }

    @Test
    fun aFailingAnswerLocksOut() {
        // For institution 1, a single "Yes" first and "No" after that is enough to fail.
        takeAssessment(1, R.id.assessmentNo, first = R.id.assessmentYes)

        assertTrue(outcome()!!.contains("not cleared"))
        assertTrue(prefs.getBoolean(key(R.string.assessment_locked_out), false))
        assertFalse(prefs.getBoolean(key(R.string.assessment_has_badge), true))
        // A reminder alarm is still scheduled after a lockout.
        assertTrue(alarms.peekNextScheduledAlarm() != null)

        // Left and opened again, the tile still shows the lockout: the stored result stands.
        val first = overlay()
        // Closing the overlay and broadcasting again makes a fresh overlay that has to read the
        // stored result.
        first!!.findViewById<TextView>(R.id.closeAssessmentOverlay).performClick()
        activity.sendBroadcast(Intent("feature-click").putExtra("feature", "assessment"))
        // The identity check (!==) makes sure the outcome comes from the new overlay view and not
        // from the old one.
        waitFor { overlay().let { it != null && it !== first } && outcome() != null }
        assertTrue(outcome()!!.contains("not cleared"))
        assertTrue(prefs.getBoolean(key(R.string.assessment_locked_out), false))
    }

    @Test
    fun anExpiredBadgeIsNotShownButTheAssessmentIsTakenAgain() {
        start(1)
        // The expiry is one second in the past while the badge flag stays true, so only the expiry
        // date can make the badge invalid.
        prefs.edit().putBoolean(key(R.string.assessment_has_badge), true)
            .putLong(key(R.string.assessment_expire_date), System.currentTimeMillis() - 1000L).commit()

        // This goes through the "assessment-feature-click" broadcast with "viewBadge", the path
        // that would show an existing badge.
        activity.sendBroadcast(Intent("assessment-feature-click").putExtra("feature", "viewBadge"))
        waitFor { overlay()?.findViewById<View>(R.id.assessmentQuestion)?.visibility == View.VISIBLE }
        // The questions are visible and no outcome is shown, so the expired badge was skipped and
        // the assessment starts again.
        assertNull(outcome())
    }

    @Test
    fun requiredTemperatureShowsTheBadgeOnlyAfterAPassingReading() {
        // For institution 2, "Yes" is the passing answer, but the pass still waits on a
        // temperature reading.
        takeAssessment(2, R.id.assessmentYes)
        assertTrue(prefs.getBoolean(key(R.string.assessment_requires_temperature), false))
        assertEquals(app.getString(R.string.assessment_temperature_required), outcome())
        // The scanner is expected as the next activity MainActivity started.
        val scannerIntent = shadowOf(activity).nextStartedActivity
        assertEquals(AssessmentScannerActivity::class.java.name, scannerIntent.component?.className)

        // The scanner is built from the intent the app asked for, so it gets the same extras.
        val scanner = Robolectric.buildActivity(AssessmentScannerActivity::class.java, scannerIntent).setup().get()
        val message = scanner.findViewById<TextView>(R.id.scannerMessage)
        scanner.findViewById<EditText>(R.id.scannerCode).setText("222222")
        scanner.findViewById<Button>(R.id.scannerSubmit).performClick()
        waitFor { message.text.isNotEmpty() }
        assertEquals(app.getString(R.string.temperature_check_failed), message.text.toString())
        assertFalse(prefs.getBoolean(key(R.string.assessment_temperature_check_passed), false))
        // After a failed reading the overlay still must not show the badge.
        assertFalse(outcome()!!.contains("cleared until"))

        scanner.findViewById<EditText>(R.id.scannerCode).setText("111111")
        scanner.findViewById<Button>(R.id.scannerSubmit).performClick()
        // The accepted code both finishes the scanner and switches the overlay's outcome to the
        // badge.
        waitFor { scanner.isFinishing && outcome()?.contains("cleared until") == true }
        assertTrue(prefs.getBoolean(key(R.string.assessment_temperature_check_passed), false))
    }

    @Test
    fun bootReschedulesTheBadgeReminderAndTheAlarmPostsIt() {
        // A default sign-in, and no activity is built, because this path runs from broadcast
        // receivers alone.
        StandIn.signIn()
        // The badge expires one hour from now. The feature name is stored so the notification text
        // can use it.
        prefs.edit().putBoolean(key(R.string.assessment_has_badge), true)
            .putLong(key(R.string.assessment_expire_date), System.currentTimeMillis() + 3600000L)
            .putString(key(R.string.assessment_feature_name), "Daily Check").commit()

        // Robolectric registers no manifest receivers here, so the system's deliveries are made by hand.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { alarms.peekNextScheduledAlarm() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The window is 3,500,000 to 3,600,000 ms, roughly 58 to 60 minutes. The reminder is
        // therefore set for the badge's expiry.
        assertTrue(alarm.triggerAtTime - SystemClock.elapsedRealtime() in 3500000L..3600000L)

        // The alarm's saved intent is fed to NotificationPublisher, just as the alarm firing
        // would.
        NotificationPublisher().onReceive(app, shadowOf(alarm.operation).savedIntent)
        waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        // single() also checks that exactly one notification was posted.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.assessment_pushnote_badge_title), shadowOf(note).contentTitle)
        // The long text sits in the "android.bigText" extra and carries the stored feature name.
        assertEquals(app.getString(R.string.assessment_pushnote_badge_content, "Daily Check"), note.extras.getString("android.bigText"))

        // Its tap opens the assessment page.
        val tap = shadowOf(note.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("openAssessment", false))
        // The activity is started with the notification's tap intent, as the system would start
        // it.
        activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.pageFragment) is AssessmentHomeFragment }
    }

    @Test
    fun anInvalidServerResultClearsTheBadge() {
        val user = start(1)
        prefs.edit().putBoolean(key(R.string.assessment_has_badge), true)
            .putLong(key(R.string.assessment_expire_date), System.currentTimeMillis() + 3600000L).commit()
        app.scheduleNotification(app.getNotification("t", "o", "c"), 3600000L, "assessment")
        synchronized(StandIn.server) { StandIn.server.assessmentResults[user.id] = AssessmentResult(71, listOf(true), valid = false) }

        activity.sendBroadcast(Intent("feature-click").putExtra("feature", "assessment"))
        // The app shows an alert dialog once it has the invalid result. By that time the local
        // state has been cleared.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        assertFalse(prefs.getBoolean(key(R.string.assessment_has_badge), true))
        // The default of -1 tells a stored 0 apart from a removed key.
        assertEquals(0L, prefs.getLong(key(R.string.assessment_expire_date), -1))
        assertNull(alarms.peekNextScheduledAlarm())
        // A "badge-update" broadcast tells other screens the badge is gone.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "badge-update" })
    }

    @Test
    fun leavingBeforeTheServerAnswersCrashesNothing() {
        val user = start(1)
        synchronized(StandIn.server) { StandIn.server.assessmentResults[user.id] = AssessmentResult(71, listOf(true), valid = false) }
        fun home() = activity.supportFragmentManager.findFragmentById(R.id.pageFragment) as? AssessmentHomeFragment

        // Anything thrown inside the block, even on other threads, is collected here and not
        // thrown straight away.
        val crashes = crashes {
            // The server holds its answer until the user has gone back.
            synchronized(StandIn.server) {
                activity.sendBroadcast(Intent("feature-click").putExtra("feature", "assessment"))
                waitFor { home()?.view != null }
                // The header icon leaves the assessment home page while the server is still held.
                home()!!.requireView().findViewById<Button>(R.id.headerIcon).performClick()
                waitFor { home() == null }
            }
        }
        // Once the lock is released, the late answer reaches a page that has already gone. It must
        // not throw.
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
