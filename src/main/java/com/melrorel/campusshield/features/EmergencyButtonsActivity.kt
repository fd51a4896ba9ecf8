/*
 * Shows a list of emergency buttons loaded from the API, then leaves for EmergencyActivity when a
 * button is chosen, when a 7-second countdown ends, or when no list could be loaded. Without fine
 * location permission it instead opens the dialer with the institution's local emergency number
 * and closes. A chosen button arrives as a local broadcast on "emergency-button-selected" carrying
 * "buttonName", which is passed on as the "emergencyType" extra. The countdown and the receiver
 * are started in onCreate and stopped in onDestroy, and isRunning records whether the timer was
 * ever created.
 */
package com.melrorel.campusshield.features

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.R
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.isPermissionGranted
import com.melrorel.shared.models.EmergencyButtonModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class EmergencyButtonsActivity : AppCompatActivity() {

    private val apiService = MelroRelApiService.melroRelApi

    private lateinit var viewManager : RecyclerView.LayoutManager
    private lateinit var viewAdapter : RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView
    /**
     * Stays null until the API call returns, and a null result after the call sends the user on
     * without a list.
     */
    private var emergencyButtons : List<EmergencyButtonModel>? = null
    lateinit var countdown_timer: CountDownTimer
    /**
     * Starts at the full countdown length and is overwritten with the remaining milliseconds on
     * each tick.
     */
    var time_in_milli_seconds : Long = 0
    /**
     * Set only by startTimer, so onDestroy cancels the lateinit timer only when it exists; on the
     * dialer path, touching countdown_timer would throw UninitializedPropertyAccessException.
     */
    var isRunning = false;
    private var startTime:Int = 0;
    /**
     * Seconds before the emergency screen opens by itself if no button is chosen.
     */
    private val autoSend: Int = 7

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.tag("Emergency- Soft Buttons")
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val currentInstitutionSettingsString =  sharedPref?.getString(getString(R.string.institution_settings), "")
        val institutionSettings = Store().deserializeInstitutionSettings(currentInstitutionSettingsString)

        val context = this@EmergencyButtonsActivity
        val backgroundColor = AppColors(context).appColorEmergency

        setContentView(R.layout.activity_emergency_buttons)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<ConstraintLayout>(R.id.backgroundEmergency).setBackgroundColor(Color.parseColor(backgroundColor))

        // Without fine location, no countdown, receiver or button list is set up; only the dialer
        // is opened.
        if (!isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            val intent = Intent(Intent.ACTION_DIAL);
            intent.data = Uri.parse("tel:" + institutionSettings.localEmergencyNumber)
            startActivity(intent)
            finish()
        } else {
            // 7 seconds times 1000 gives 7000 ms.
            time_in_milli_seconds = autoSend.times(1000L)

            startTimer(time_in_milli_seconds)

            LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                IntentFilter("emergency-button-selected")
            );

            // Runs on the main dispatcher, so the suspended await resumes on the UI thread, where
            // the views can be touched.
            GlobalScope.launch(Dispatchers.Main) {

                val apiResultHandler = ApiResultHandler()

                emergencyButtons = apiResultHandler.safeApiCall(
                    { apiService.getActiveEmergencyButtons().await() },
                    "Error getting active institution emergency buttons"
                )

                // A null result from safeApiCall means no button list is shown. EmergencyActivity
                // is opened straight away without an emergencyType extra, in place of this screen.
                if (emergencyButtons == null) {
                    val intent = Intent(context, EmergencyActivity::class.java)
                    startActivity(intent)
                    finish()

                } else {
                    // use a linear layout manager
                    viewManager = LinearLayoutManager(context)
                    // The non-null assertion is needed because emergencyButtons is a mutable
                    // property and cannot be smart-cast, even though it was checked just above.
                    viewAdapter = EmergencyButtonAdapter(emergencyButtons!!, context)

                    recyclerView = findViewById<RecyclerView>(R.id.emergencyButtonsRecycler).apply {
                        layoutManager = viewManager

                        adapter = viewAdapter
                    }
                }
            }
        }
    }

    private fun startTimer(timeInMilliSeconds: Long) {
        // Ticks about once per second with the time left, and onFinish opens the emergency screen
        // with no emergencyType extra.
        countdown_timer = object : CountDownTimer(timeInMilliSeconds, 1000) {
            override fun onFinish() {
                val intent = Intent(this@EmergencyButtonsActivity, EmergencyActivity::class.java)
                startActivity(intent)
                finish()
            }

            override fun onTick(millisUntilFinished: Long) {
                time_in_milli_seconds = millisUntilFinished
                updateTextUI()
            }
        }
        countdown_timer.start()

        isRunning = true
    }

    private fun updateTextUI() {
        // Integer division truncates, so 6400 ms left shows as 6 seconds; modulo 60 keeps the
        // value under a minute, which has no effect for a 7-second count.
        val remainingTime = (time_in_milli_seconds / 1000 % 60)

        findViewById<TextView>(R.id.countdownTimerText).text = getString(R.string.automatically_sending, remainingTime.toString())
    }

    override fun onResume() {
        Timber.d("emergency_buttons activity onResume")
        super.onResume()
    }

    override fun onPause() {
        Timber.d("emergency_buttons activity onPause")
        super.onPause()
    }

    /**
     * Left empty so that the back button cannot leave this screen during the countdown.
     */
    override fun onBackPressed() {
    }

    private fun showSnackBar(message: String) {
        val snackbar = Snackbar.make(findViewById<ConstraintLayout>(R.id.backgroundEmergency),  message, Snackbar.LENGTH_LONG)
            .setAction("Action", null)
        snackbar.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only request code 11120 is handled: a missing camera permission shows a long
            // snackbar, and all other codes are ignored.
            11120 -> {
                if (!isPermissionGranted(this, Manifest.permission.CAMERA)) {
                    showSnackBar(getString(R.string.camera_permission_required))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("destroying emergency_buttons activity")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The countdown ends with the screen, so a chosen button opens the emergency screen once.
        if (isRunning) countdown_timer.cancel()
    }

    /**
     * Any broadcast on the registered action opens EmergencyActivity with the chosen button's name
     * and finishes this screen, and onDestroy then cancels the countdown.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val emergencyType = intent.getStringExtra("buttonName");
            // This local intent shadows the received one; the button name has already been read
            // from the received intent.
            val intent = Intent(context, EmergencyActivity::class.java)
            intent.putExtra("emergencyType", emergencyType)
            startActivity(intent)
            finish()
        }
    }
}
