/*
 * Runs one safety timer: it builds the timer from intent extras, shows a PIN pad and, if enabled,
 * the panic slider, sets App's activeSafetyTimer flag, and counts down to endsAt. There are three
 * exits. A correct PIN ends the timer on the server, running out expires it, and a slider
 * broadcast opens the emergency screen. Each exit calls stopTimer first, which cancels the
 * countdown and clears the flag, then finishes. The server calls run in GlobalScope, so they go on
 * after the activity has finished.
 */
package com.melrorel.campusshield.features

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.models.SafetyTimer

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The running timer. While it counts down App keeps this screen in front; it ends with the user's
 * PIN, by running out, or by a panic from the slider.
 */
class SafetyTimerActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {

    private val apiService = MelroRelApiService.melroRelApi
    private lateinit var timer: SafetyTimer
    /**
     * Kept so a wrong entry can be cleared.
     */
    private lateinit var pinFragment: PinFragment
    private var countDown: CountDownTimer? = null
    /** When the timer runs out, on the elapsedRealtime clock; a recreated screen keeps it. */
    private var endsAt = 0L

    /**
     * While the timer runs the slider only broadcasts; the panic starts here, after the timer has
     * stopped, so that App does not bring this screen back over it.
     */
    private val panicReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopTimer()
            // The broadcast's extra chooses between the button screen and the plain emergency
            // screen.
            val panicScreen = if (intent.getBooleanExtra("emergencyButtonsEnabled", false))
                EmergencyButtonsActivity::class.java else EmergencyActivity::class.java
            startActivity(Intent(this@SafetyTimerActivity, panicScreen))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_timer)

        // Both values come from the launching intent; the id defaults to 0 and the title may be
        // null.
        timer = SafetyTimer(id = intent.getIntExtra("timerId", 0), title = intent.getStringExtra("timerTitle"))
        val appColors = AppColors(this)
        val title = findViewById<TextView>(R.id.titleSafetyTimer)
        title.text = timer.title ?: "Safety Timer"
        title.setTextColor(Color.parseColor(appColors.appColorPrimary))

        val settings = Store().deserializeInstitutionSettings(
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(getString(R.string.institution_settings), "")
        )
        pinFragment = PinFragment.newInstance(4, appColors.appColorPrimary, "#ffffff")
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.timerPinView, pinFragment)
        // Without emergencySliderEnabled there is no slider, and the PIN and running out are the
        // only exits.
        if (settings.emergencySliderEnabled) {
            transaction.replace(R.id.timerSlider, PanicSliderFragment.newInstance(false, appColors.appColorEmergency,
                appColors.appColorPrimary, settings.emergencyButtonsEnabled, false))
        }
        // The PIN pad and slider are added in a single commit.
        transaction.commit()

        ContextCompat.registerReceiver(
            this, panicReceiver, IntentFilter("panic-from-slider"), ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Set before the countdown starts and cleared only by stopTimer.
        App.applicationContext().activeSafetyTimer = true
        val countdownText = findViewById<TextView>(R.id.timerCountdown)
        // On a first start, for example, elapsedRealtime 1,000,000 with 10 minutes gives endsAt
        // 1,600,000; a screen recreated at 1,300,000 counts the remaining 300,000 ms.
        endsAt = savedInstanceState?.getLong("endsAt")
            ?: (SystemClock.elapsedRealtime() + intent.getIntExtra("durationMinutes", 0) * 60000L)
        // A duration of zero, or an end already past, reaches onFinish at once when start is
        // called.
        countDown = object : CountDownTimer(endsAt - SystemClock.elapsedRealtime(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, rounded up, so a 5 minute timer starts at 05:00.
                val seconds = (millisUntilFinished + 999) / 1000
                // For example 61,500 ms left rounds up to 62 seconds and shows 01:02.
                countdownText.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
            }

            override fun onFinish() {
                countdownText.text = String.format("%02d:%02d", 0, 0)
                stopTimer()
                // The expiry call is not tied to this screen, so finish below does not cancel it.
                GlobalScope.launch {
                    ApiResultHandler().safeApiCall(
                        call = { apiService.expireSafetyTimerAsync(timer).await() },
                        errorMessage = "Error expiring safety timer"
                    )
                }
                finish()
            }
        }.start()
    }

    override fun submitPin(pin: String) {
        // A missing stored PIN reads as an empty string.
        val securePin = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            .getString(getString(R.string.secure_pin), "")
        // On a wrong PIN the error shows and the entry clears, while the countdown keeps running.
        if (pin != securePin) {
            findViewById<TextView>(R.id.timerPinError).visibility = View.VISIBLE
            pinFragment.clearPin()
            return
        }
        // Stopped before the end call and finish, so App no longer treats a timer as running.
        stopTimer()
        GlobalScope.launch {
            ApiResultHandler().safeApiCall(
                call = { apiService.endSafetyTimerAsync(timer).await() },
                errorMessage = "Error ending safety timer"
            )
        }
        finish()
    }

    private fun stopTimer() {
        countDown?.cancel()
        // Cancelling a timer that has already finished does nothing, so every exit can call this.
        App.applicationContext().activeSafetyTimer = false
    }

    /**
     * Back does nothing: the timer ends only through the PIN.
     */
    override fun onBackPressed() {}

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so onCreate can rebuild the countdown against the same end.
        outState.putLong("endsAt", endsAt)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreate.
        unregisterReceiver(panicReceiver)
        // The countdown ends with the screen; a recreated one counts on to the same end.
        countDown?.cancel()
    }
}
