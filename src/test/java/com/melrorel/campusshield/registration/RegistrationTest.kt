/*
 * Walks the registration screens as a user would: a new account through verification, the
 * emergency tutorial and safety pin to the main screen, a wrong code, a guest code, sign-in by
 * phone and an invalid phone. follow moves from one screen to the next by taking the intent the
 * previous screen started and checking its class. typePin fills the digit boxes, code reads the
 * code the server last recorded for a phone, and snackbarText reads a snackbar and lets it expire.
 * The tests end by checking stored preferences and server state.
 */
package com.melrorel.campusshield.registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.testing.StandIn
import com.melrorel.testing.waitFor

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The registration screens from their start against the stand-in server, as a user taps them. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    private fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        // StandIn.server is read only for its side effect, before the activity starts.
        StandIn.server
        return Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()
    }

    /** Waits for [from] to start an activity of [cls] and launches it with that intent. */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // The next screen may start only after a network answer, so it is polled for.
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        // Taking the intent clears it, so the next follow sees only a newer start.
        val intent = shadowOf(from).nextStartedActivity
        // A wrong next screen fails here with both class names shown.
        assertEquals(cls.name, intent.component?.className)
        return launch(cls, intent)
    }

    /**
     * The snackbar's text; then the snackbar is left to time out. Robolectric clears the looper between
     * tests, so one left showing would stay current and queue the next test's snackbar behind it, where
     * only a weak reference holds it and a garbage collection loses it.
     */
    private fun snackbarText(activity: Activity): String? {
        // The snackbar appears after the server answers.
        waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return text
    }

    private fun pinBoxes(activity: Activity, container: Int): List<EditText> {
        // The container's first child is the row of boxes, each of them an EditText.
        val row = activity.findViewById<ViewGroup>(container).getChildAt(0) as ViewGroup
        return (0 until row.childCount).map { row.getChildAt(it) as EditText }
    }

    private fun typePin(activity: Activity, container: Int, pin: String) =
        pinBoxes(activity, container).zip(pin.toList()).forEach { (box, digit) -> box.setText(digit.toString()) }

    /**
     * The server records codes under the phone number as it stores it; !! fails the test if none
     * was sent.
     */
    private fun code(phone: String) = synchronized(StandIn.server) { StandIn.server.lastCode(phone) }!!

    /** Fills the new-account form with a made-up user of the first listed institution, taps [button]. */
    private fun fillRegistration(phone: String, button: Int): RegistrationActivity {
        val registration = launch(RegistrationActivity::class.java)
        val list = registration.findViewById<RecyclerView>(R.id.institutionList)
        // Institutions load from the server.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // Measuring and laying out creates the holders that findViewHolderForAdapterPosition looks
        // up.
        list.measure(1000, 2000)
        list.layout(0, 0, 1000, 2000)
        // Picks the first institution, which is institution 1 in the new-user test.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        registration.findViewById<EditText>(R.id.fullName).setText("Ivy Marsh")
        // The email embeds the phone, so each test's account is distinct.
        registration.findViewById<EditText>(R.id.email).setText("ivy$phone@new.example")
        registration.findViewById<EditText>(R.id.phone).setText(phone)
        registration.findViewById<Button>(button).performClick()
        return registration
    }

    @Test
    fun newUserRegistersThroughTutorialAndPinToMainScreen() {
        val verification = follow(fillRegistration("2015550111", R.id.buttonRegister), VerificationActivity::class.java)
        // The form's 2015550111 is stored as +12015550111, so the code is looked up under that
        // form.
        typePin(verification, R.id.pinView, code("+12015550111"))

        val tutorial = follow(verification, EmergencyTutorialActivity::class.java)
        // The tutorial's slider is completed with an accessibility click on its view.
        val slider = tutorial.supportFragmentManager.findFragmentById(com.campus_shield.R.id.emergencySlider)!!.requireView()
        slider.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)

        val safetyPin = follow(tutorial, SafetyPinActivity::class.java)
        typePin(safetyPin, R.id.safetyPinView, "4321")
        val main = follow(safetyPin, MainActivity::class.java)

        val user = StandIn.server.userByPhone("+12015550111")!!
        // The safety pin reaches the server asynchronously.
        waitFor { synchronized(StandIn.server) { StandIn.server.pins[user.id] } == "4321" }
        assertEquals("Ivy Marsh", user.fullName)
        assertEquals(1, user.institutionId)
        assertEquals("4321", prefs.getString(app.getString(R.string.secure_pin), null))
        assertEquals(user.mobileAuthToken, prefs.getString(app.getString(R.string.mobile_auth_token), null))
        assertEquals(user.id, prefs.getInt(app.getString(R.string.user_id), 0))
        assertTrue(prefs.getBoolean(app.getString(R.string.is_logged_in), false))
        // The main screen does not send the user back to registration.
        assertTrue(shadowOf(main).nextStartedActivity?.component?.className != RegistrationActivity::class.java.name)
        // Just registered: the main screen asks for location, phone and contacts.
        assertEquals(11110, shadowOf(main).lastRequestedPermission?.requestCode)
    }

    @Test
    fun wrongCodeShowsErrorAndClearsBoxes() {
        val verification = follow(fillRegistration("2015550112", R.id.buttonRegister), VerificationActivity::class.java)
        // Each digit goes up by one and 9 wraps to 0, so every digit differs: 1290 becomes 2301.
        val wrong = code("+12015550112").map { if (it == '9') '0' else it + 1 }.joinToString("")
        typePin(verification, R.id.pinView, wrong)

        assertEquals(app.getString(R.string.verification_error_token_mismatch), snackbarText(verification))
        // The error clears all boxes for another try.
        assertTrue(pinBoxes(verification, R.id.pinView).all { it.text.isEmpty() })
        // The user is not signed in.
        assertTrue(!prefs.getBoolean(app.getString(R.string.is_logged_in), false))
    }

    @Test
    fun guestCodeStoresInstitution() {
        // buttonGuest goes to the guest code screen instead of verification.
        val guest = follow(fillRegistration("2015550113", R.id.buttonGuest), GuestActivity::class.java)
        typePin(guest, R.id.pinView, "135790")

        val verification = follow(guest, VerificationActivity::class.java)
        // The guest code stores institution 2 for the user.
        assertEquals(2, prefs.getInt(app.getString(R.string.institution_id), 0))
        // The phone passed on to verification is in its +1 form.
        assertEquals("+12015550113", verification.intent.getStringExtra("phoneNumber"))
    }

    @Test
    fun signInByPhone() {
        // A user of institution 2 who already exists on the server.
        val user = StandIn.newUser(2)
        val signIn = launch(SignInActivity::class.java)
        // A well-formed number with no account yields the account-not-found error.
        signIn.findViewById<EditText>(R.id.phone).setText("+447700900123")
        signIn.findViewById<Button>(R.id.buttonSignIn).performClick()
        assertEquals(app.getString(R.string.registration_error_account_not_found), snackbarText(signIn))

        signIn.findViewById<EditText>(R.id.phone).setText(user.phone)
        signIn.findViewById<Button>(R.id.buttonSignIn).performClick()
        val verification = follow(signIn, VerificationActivity::class.java)
        // The code is read under the user's stored phone.
        typePin(verification, R.id.pinView, code(user.phone))

        follow(verification, MainActivity::class.java)
        // Signing in stores the existing user's token and institution.
        assertEquals(user.mobileAuthToken, prefs.getString(app.getString(R.string.mobile_auth_token), null))
        assertEquals(2, prefs.getInt(app.getString(R.string.institution_id), 0))
        assertTrue(prefs.getBoolean(app.getString(R.string.is_logged_in), false))
    }

    @Test
    fun invalidPhoneShowsError() {
        val signIn = launch(SignInActivity::class.java)
        // Five digits are not a valid phone.
        signIn.findViewById<EditText>(R.id.phone).setText("12345")
        signIn.findViewById<Button>(R.id.buttonSignIn).performClick()

        assertEquals(app.getString(R.string.registration_error_invalid_phone), snackbarText(signIn))
        // Nothing is started after the error.
        assertTrue(shadowOf(signIn).nextStartedActivity == null)
    }
}
