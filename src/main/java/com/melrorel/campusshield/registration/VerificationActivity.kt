/*
 * Takes the code a PinFragment reports through submitPin and sends it as a registration
 * confirmation or as a verification request, chosen by the newAccount extra. Both paths give a
 * User through ApiResultHandler, which turns any failure into null. A null user, or a user with no
 * mobileAuthToken, shows an error and clears the pin so the user can try again. On success the
 * profile and token go into the shared preference file, the API client is given the token, and the
 * activity opens the next screen and finishes.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.APP_NAME
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.PACKAGE_NAME
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.models.ConfirmRegistrationParams
import com.melrorel.shared.models.User
import com.melrorel.shared.models.VerificationParams

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Takes the six-digit code sent to the phone. A new account is confirmed with it, anything else
 * is verified; on success the user is stored and logged in.
 */
class VerificationActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {

    private val apiService = MelroRelApiService.melroRelApi

    /**
     * Assigned in onCreate; submitPin uses it to clear the typed digits after a failed attempt.
     */
    private lateinit var pinFragment: PinFragment

    /** The extras that RegistrationActivity, GuestActivity and SignInActivity pass on. */
    private val newAccount get() = intent.getBooleanExtra("newAccount", true)
    /**
     * A missing extra becomes an empty string, which is then shown in the sent-to message and sent
     * as the phone in a confirmation.
     */
    private val phoneNumber get() = intent.getStringExtra("phoneNumber").orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        findViewById<TextView>(R.id.keyImage).text = getString(R.string.fa_key)
        findViewById<TextView>(R.id.verificationText).text = getString(R.string.verification_code_sent, phoneNumber)
        // The spinner starts hidden; submitPin shows it only while a request is running.
        findViewById<ConstraintLayout>(R.id.spinnerBackground).visibility = View.GONE

        // This is the institution's primary colour when settings are stored, otherwise the app
        // default, as a hex string that Color.parseColor reads.
        val primaryColor = AppColors(this).appColorPrimary
        findViewById<ConstraintLayout>(R.id.verifcationFrame).setBackgroundColor(Color.parseColor(primaryColor))
        // Six digits, to match the length of the code that was sent.
        pinFragment = PinFragment.newInstance(6, primaryColor, "#ffffff")
        supportFragmentManager.beginTransaction().replace(R.id.pinView, pinFragment).commit()
    }

    override fun submitPin(pin: String) {
        // Runs on the main dispatcher so views can be changed directly; the API calls suspend
        // instead of blocking it.
        GlobalScope.launch(Dispatchers.Main) {
            val spinner = findViewById<ConstraintLayout>(R.id.spinnerBackground)
            spinner.visibility = View.VISIBLE
            // Either helper gives null on an HTTP error or an exception; verify also gives null
            // for an attempt whose success flag is false.
            val user = if (newAccount) confirmRegistration(pin) else verify(pin)
            spinner.visibility = View.GONE

            // A user without a token cannot be logged in, so that case is handled the same way as
            // no user.
            val token = user?.mobileAuthToken
            if (user == null || token == null) {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.verification_error_token_mismatch), Snackbar.LENGTH_LONG).show()
                // Clearing the pin lets the user type the code again without leaving the screen.
                pinFragment.clearPin()
                return@launch
            }

            storeUser(user, token)
            MelroRelApiService.configureMobileAuthToken(token)

            // A new account learns the panic slider first, which then leads on to the safety PIN.
            if (newAccount) {
                startActivity(Intent(this@VerificationActivity, EmergencyTutorialActivity::class.java))
            } else {
                // NEW_TASK with CLEAR_TASK removes the existing task, so Back from MainActivity
                // cannot return to the sign-in screens.
                startActivity(Intent(this@VerificationActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            // Both branches finish, so Back from the next screen does not return to code entry.
            finish()
        }
    }

    /**
     * The pin is sent as the token, with the name and institution id saved earlier in preferences
     * and the email and phone from the intent. A missing name or email becomes "", and a missing
     * institution id becomes 0.
     */
    private suspend fun confirmRegistration(pin: String): User? {
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val params = ConfirmRegistrationParams(
                pin,
                sharedPref.getString(getString(R.string.full_name), "") ?: "",
                intent.getStringExtra("email").orEmpty(),
                phoneNumber,
                sharedPref.getInt(getString(R.string.institution_id), 0)
        )
        // The handler logs a failure and returns null, which submitPin turns into the error
        // snackbar.
        return ApiResultHandler().safeApiCall(
                call = { apiService.confirmRegistrationAsync(params).await() },
                errorMessage = "Error Confirming Registration"
        )
    }

    /**
     * Builds the request from intent extras, fixed app and OS details and the stored push token,
     * with a new random UUID on every call. The device name falls back to Build.MODEL when the
     * global setting is absent.
     */
    private suspend fun verify(pin: String): User? {
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val params = VerificationParams(
                intent.getStringExtra("verificationType").orEmpty(),
                pin,
                intent.getBooleanExtra("isSignIn", false),
                APP_NAME,
                "4.0.26",
                null,
                "Android",
                "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})",
                Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL,
                null,
                null,
                sharedPref.getString(getString(R.string.firebase_token), null),
                UUID.randomUUID().toString(),
                PACKAGE_NAME,
                false
        )
        val attempt = ApiResultHandler().safeApiCall(
                call = { apiService.verifyAsync(params).await() },
                errorMessage = "Error Verifying Token"
        )
        // The user counts only when the attempt reports success; for example, success false with a
        // user present still gives null.
        return attempt?.user?.takeIf { attempt.success }
    }

    /**
     * Overwrites the earlier name and institution id with the server's values and sets
     * is_logged_in. apply updates the in-memory preferences at once and writes them to disk in the
     * background.
     */
    private fun storeUser(user: User, token: String) {
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString(getString(R.string.mobile_auth_token), token)
            putInt(getString(R.string.user_id), user.id)
            putString(getString(R.string.uuid), user.uuid)
            putString(getString(R.string.full_name), user.fullName)
            putString(getString(R.string.email), user.email)
            putString(getString(R.string.phone), user.phone)
            putInt(getString(R.string.institution_id), user.institutionId)
            putBoolean(getString(R.string.is_logged_in), true)
            apply()
        }
    }
}
