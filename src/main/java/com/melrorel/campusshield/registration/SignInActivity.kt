/*
 * Signs in an existing account by phone number: register normalizes the typed number, asks the
 * backend whether it is registered, and on success the click handler opens VerificationActivity
 * for phone verification. The isAccountVerification extra only changes the button and prompt
 * texts. register must run before the navigation, because it stores the normalized number in the
 * phoneNumber field that the handler then passes on. registerButton does not register anything; it
 * closes this screen with a fade.
 */
package com.melrorel.campusshield.registration

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.lamudi.phonefield.PhoneEditText
import com.melrorel.campusshield.APP_NAME
import com.melrorel.campusshield.R
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.getCountryIso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SignInActivity : AppCompatActivity() {

    /**
     * Read from the launching intent; it swaps labels only and does not change the sign-in flow.
     */
    private var isAccountVerification = false

    private val apiService = MelroRelApiService.melroRelApi

    /**
     * A "+" followed by digits, written by register and read by the click handler once register
     * returns true.
     */
    private var phoneNumber: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        val extras = intent.extras
        if (extras != null) {
            isAccountVerification = extras.getBoolean("isAccountVerification", false)
        }

        if (isAccountVerification) {
            findViewById<Button>(R.id.registerButton).text = getString(R.string.verify_account)
            findViewById<TextView>(R.id.textNewToApp).text = getString(R.string.updating_question, APP_NAME)
            findViewById<TextView>(R.id.textAlreadyRegistered).text = getString(R.string.already_verified_alt)
        } else {
            findViewById<TextView>(R.id.textNewToApp).text = getString(R.string.new_question, APP_NAME)
        }

        // Finishing returns to the previous activity; the fade replaces the default transition.
        findViewById<Button>(R.id.registerButton).setOnClickListener {
            finish()

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        findViewById<Button>(R.id.registerButton).setTextColor(Color.parseColor(APP_COLOR_PRIMARY))
        findViewById<PhoneEditText>(R.id.phone).setTextColor(Color.parseColor(APP_COLOR_PRIMARY))

        // Defaults to the device's country so local numbers can be typed without a country code.
        findViewById<PhoneEditText>(R.id.phone).setDefaultCountry(applicationContext.getCountryIso())
        findViewById<PhoneEditText>(R.id.phone).setHint(R.string.hint_phone)

        findViewById<Button>(R.id.buttonSignIn).setBackgroundColor(Color.parseColor(APP_COLOR_PRIMARY))
        findViewById<Button>(R.id.buttonSignIn).setTextColor(Color.WHITE)
        // Runs on the Main dispatcher, so register's view lookups and Snackbar stay on the UI
        // thread while the API call suspends.
        findViewById<Button>(R.id.buttonSignIn).setOnClickListener { view ->
            GlobalScope.launch(Dispatchers.Main) {
                if (register(view)) {
                    startActivity(Intent(this@SignInActivity, VerificationActivity::class.java)
                            .putExtra("newAccount", false)
                            .putExtra("isSignIn", true)
                            .putExtra("verificationType", "phone")
                            .putExtra("phoneNumber", phoneNumber))
                }
            }
        }
    }

    public suspend fun register(view: View): Boolean {
        val phoneText = findViewById<PhoneEditText>(R.id.phone).phoneNumber.toString().trim()

        // Matches a leading "+" in the raw text; it decides whether a ten-digit number gets "+1".
        val reg = Regex("^(?:\\+)")
        // Keeps digits only: "+1 (555) 123-4567" becomes "15551234567".
        val phoneNumber = phoneText.replace("[^0-9]".toRegex(), "")

        // Rejects only when the field reports the number invalid and the digit count is outside 10
        // to 15. Example: "5551234567" typed without "+" passes on length and becomes
        // "+15551234567", while "+44 20 7946 0958" becomes "+442079460958".
        if (!findViewById<PhoneEditText>(R.id.phone).isValid && (phoneNumber.length < 10 || phoneNumber.length > 15)) {
            showSnackBar(view, getString(R.string.registration_error_invalid_phone))

            return false
        }

        // Ten digits without a leading "+" are treated as a North American number
        this.phoneNumber = if (!reg.containsMatchIn(phoneText) && phoneNumber.length == 10) "+1$phoneNumber" else "+$phoneNumber"

        // Sends the normalized field, not the local digit string.
        val res = ApiResultHandler().safeApiCall(
                call = { apiService.signInRequestAsync(this.phoneNumber).await() },
                errorMessage = "Error Checking Registration Details"
        )

        // A null result (the call failed) and an explicit failure both show the account-not-found
        // message.
        if (res == null || !res.success) {
            showSnackBar(view, getString(R.string.registration_error_account_not_found))
        }

        // True only when the server answered with success.
        return res?.success ?: false
    }

    private fun showSnackBar(view: View, message: String) {
        val snackbar = Snackbar
                .make(view, message, Snackbar.LENGTH_LONG)
                .setAction("Action", null)

        snackbar.view.setBackgroundColor(Color.parseColor(APP_COLOR_EMERGENCY))

        snackbar.show()
    }
}
