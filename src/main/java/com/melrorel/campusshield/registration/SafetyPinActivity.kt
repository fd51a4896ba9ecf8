/*
 * Collects a four-digit safety PIN through an embedded PinFragment on a screen tinted with the
 * emergency color, stores it in private preferences and sends it to the backend. PinFragment calls
 * back into submitPin, and the intent extras read in onCreate decide where control goes next: back
 * to the caller through a "feature-click" broadcast, or on to MainActivity. onCreate also asks for
 * location, phone and contacts permissions when any of the checked ones is missing. The back
 * button does nothing here.
 */
package com.melrorel.campusshield.registration

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.isPermissionGranted

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SafetyPinActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {

    private val apiService = MelroRelApiService.melroRelApi

    private var isEditing: Boolean = false

    /**
     * Filled only from the launching intent; when both values are present, submitPin hands them
     * back through a broadcast instead of opening MainActivity.
     */
    private var feature: String? = null
    private var featureLabel: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_safety_pin)

        val appColors = AppColors(this)

        val appColorEmergency = appColors.appColorEmergency
        // The fragment is built for four digits, the same length submitPin accepts, drawn in the
        // emergency color with white.
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.safetyPinView,
                PinFragment.newInstance(4, appColorEmergency, "#ffffff"))
        ft.commit()

        val extras = intent.extras
        if (extras != null) {
            isEditing = extras.getBoolean("isEditing", false)
            feature = extras.getString("feature", null)
            featureLabel = extras.getString("featureLabel", null)
        }

        // The request, with code 11116, goes out if any of these three is missing, and it also
        // asks for READ_CONTACTS.
        if (!isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                || !isPermissionGranted(Manifest.permission.CALL_PHONE)
                || !isPermissionGranted(Manifest.permission.WRITE_CONTACTS)) {

            ActivityCompat.requestPermissions(this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS),
                    11116)
        }

        findViewById<ConstraintLayout>(R.id.backgroundSafetyPin).setBackgroundColor(Color.parseColor(appColorEmergency))
    }

    override fun submitPin(pin: String) {
        // Any other length is dropped silently: "123" returns without saving or navigating.
        if (pin.length != 4) {
            return
        }

        // The PIN is written locally before the network call, so the local copy is kept even if
        // the server request fails; apply() writes in the background.
        val sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val editor = sharedPref.edit()
        editor.putString(getString(R.string.secure_pin), pin)
        editor.apply()

        // The coroutine is not tied to this activity, so the navigation below runs without waiting
        // for the server, and the call's result is not used.
        GlobalScope.launch {
            ApiResultHandler().safeApiCall(
                    call = { apiService.setSecurePinAsync(pin).await() },
                    errorMessage = "Error getting session"
            )

        }


        if (feature != null && featureLabel != null) {
            // Closes this screen first, then tells the receiver of "feature-click" which feature
            // the user had chosen.
            this.finish()

            val intent = Intent("feature-click")
            intent.putExtra("feature", feature)
            intent.putExtra("featureLabel", featureLabel)
            sendBroadcast(intent)

            return
        }

        // Without a pending feature, continues to the main screen and flags it to request
        // permissions.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("requestPermissions", true)
        startActivity(intent)
    }

    /**
     * Empty on purpose, so the screen cannot be left with the back button before a PIN is entered.
     */
    override fun onBackPressed() {}
}
