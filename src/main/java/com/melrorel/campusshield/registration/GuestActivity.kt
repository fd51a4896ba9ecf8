/*
 * Takes a guest code through an embedded six-box PIN fragment and sends it to the API; the
 * activity acts as that fragment's listener, so entered codes arrive through submitPin. onCreate
 * applies white-on-primary styling, copies navigation flags and strings from the launching intent
 * into fields, and hosts the PIN fragment. On a successful response the returned institution id is
 * saved to preferences and the copied values are forwarded to VerificationActivity. On failure a
 * snackbar is shown and the PIN is cleared for another try.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.APP_NAME
import com.melrorel.campusshield.PACKAGE_NAME
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.models.GuestResponse
import com.melrorel.shared.models.VerificationParams

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class GuestActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {
    
    val apiService: MelroRelApiService = MelroRelApiService.melroRelApi

    /**
     * Assigned in onCreate; clearPin throws UninitializedPropertyAccessException if it runs before
     * then.
     */
    private lateinit var pinFragment: PinFragment
    /**
     * These defaults hold only when the activity starts with no extras; if extras exist, onCreate
     * overwrites each field from them.
     */
    private var isUpdatingAccount = false
    private var updateEmail = false
    private var verifyUpdatedPhone = false
    private var verifyEmail = true
    private var newAccount = true
    private var isGuest = false
    private var isSignIn = false
    private var token: String? = null
    private var verificationType = ""
    private var phoneNumber = ""
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        Timber.tag("Verification")

        val keyImage = findViewById<TextView>(R.id.keyImage)
        keyImage.setTextColor(Color.WHITE)

        keyImage.text = getString(R.string.fa_user_friends)

        val verificationText = findViewById<TextView>(R.id.verificationText)
        verificationText.text = getString(R.string.guest_registration_text)

        verificationText.setTextColor(Color.WHITE)

        // Hide spinner transparent background
        val spinnerBackground = findViewById<ConstraintLayout>(R.id.spinnerBackground)
        spinnerBackground.visibility = View.GONE

        val bundle: Bundle? = intent.extras
        bundle?.apply {
            isUpdatingAccount = getBoolean("isUpdatingAccount", false)
            // verifyUpdatedPhone is read only when isUpdatingAccount is set; otherwise it stays
            // false.
            if (isUpdatingAccount) {
                verifyUpdatedPhone = getBoolean("verifyUpdatedPhone", false)
            }
            // The bundle default differs from the field default: verifyEmail starts true but
            // becomes false when extras exist without a verifyEmail key.
            verifyEmail = getBoolean("verifyEmail", false)
            newAccount = getBoolean("newAccount", true)
            isGuest = getBoolean("isGuest", false)
            updateEmail = getBoolean("updateEmail", false)
            // Missing string extras become empty strings, so goToVerification never forwards null
            // for these.
            verificationType = getString("verificationType") ?: ""
            isSignIn = getBoolean("isSignIn", false)
            phoneNumber = getString("phoneNumber") ?: ""
            email = getString("email") ?: ""
        }

        setVerificationText(verificationType)
        val resendCode = findViewById<Button>(R.id.resendCode)
        resendCode.setTextColor(Color.WHITE)

        val verificationFrame = findViewById<ConstraintLayout>(R.id.verifcationFrame)
        verificationFrame.setBackgroundColor(Color.parseColor(APP_COLOR_PRIMARY))
        // Six boxes; the PIN boxes take the same colour as the frame background set above.
        val pinBoxLeng = 6
        pinFragment = PinFragment.newInstance(pinBoxLeng,
            APP_COLOR_PRIMARY,
            "#ffffff")
        supportFragmentManager.beginTransaction().replace(R.id.pinView, pinFragment).commit()

        // With the resend button hidden, this screen offers no way to request a new code.
        resendCode.visibility = View.GONE
    }

    override fun submitPin(pin: String) {
        // Runs on the main dispatcher so the snackbar and navigation stay on the UI thread; await
        // suspends rather than blocks while the request is in flight.
        GlobalScope.launch(Dispatchers.Main) {
            // generate dynamic id
            val idempotencyKey = UUID.randomUUID().toString()
            // For example, SDK level 33 with release 13 gives "33 (13)".
            val osVersion = "" + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")"
            // A device without this setting sends its model name instead.
            val deviceName = Settings.Global.getString(
                this@GuestActivity.contentResolver,
                Settings.Global.DEVICE_NAME
            ) ?: Build.MODEL
            // Built anew on each submission, so every attempt, including a retry after a wrong
            // code, carries a fresh idempotency key.
            val request = VerificationParams(
                "",
                pin,
                false,
                APP_NAME,
                "4.0.26",
                null,
                "Android",
                osVersion,
                deviceName,
                null,
                null,
                token,
                idempotencyKey,
                PACKAGE_NAME,
                false
            )
            val apiResultHandler = ApiResultHandler()
            val resp: GuestResponse? = apiResultHandler.safeApiCall(
                { apiService.verifyGuestCodeAsync(request).await() },
                "Error attempting to verify token when updating account"
            )

            // A null response, a null success flag and false all take the error branch.
            if (resp?.success == true) {
                val sharedPref = this@GuestActivity.getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE
                    )
                with(sharedPref.edit()) {
                    // A missing institution id is stored as 0.
                    putInt(getString(R.string.institution_id), resp.institutionId ?: 0)
                    // apply writes to disk asynchronously, but the in-memory preferences already
                    // hold the value when goToVerification runs.
                    apply()
                }
                goToVerification()
            } else {
                // Any exception while building or showing the snackbar is only logged, so the PIN
                // is still cleared.
                try {
                    val customMessageError = getString(R.string.verification_error_token_mismatch)
                    Snackbar
                        .make(
                            findViewById(android.R.id.content),
                            customMessageError,
                            Snackbar.LENGTH_LONG
                        )
                        .setAction("Action", null).show()
                } catch (e: Exception) {
                    Timber.e(e.message)
                }
                clearPin()
            }
        }
    }

    /**
     * Delegates to the PIN fragment so its boxes empty for a new entry.
     */
    fun clearPin() {
        pinFragment.clearPin()
    }

    private fun setVerificationText(verificationType: String) {
        // Guest registration shows no verification-specific text
    }

    // Navigate to verification activity
    fun goToVerification() {
        // Forwards the values read in onCreate; isUpdatingAccount and verifyUpdatedPhone are not
        // passed on.
        val intent = Intent(this, VerificationActivity::class.java).apply {
            putExtra("verifyEmail", verifyEmail)
            putExtra("newAccount", newAccount)
            putExtra("isGuest", isGuest)
            putExtra("updateEmail", updateEmail)
            putExtra("verificationType", verificationType)
            putExtra("isSignIn", isSignIn)
            putExtra("phoneNumber", phoneNumber)
            putExtra("email", email)
        }
        // The activity is not finished here, so it stays on the back stack beneath
        // VerificationActivity.
        this.startActivity(intent)
    }
}
