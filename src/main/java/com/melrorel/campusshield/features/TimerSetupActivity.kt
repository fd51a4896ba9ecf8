/*
 * Lets the user choose a safety timer length and asks the server to start the timer. Only when the
 * server reports success does it hand the timer id, title and length to SafetyTimerActivity. The
 * contact ids string and title come from the launching intent and go into the SafetyTimer request
 * unchanged. The start button stays disabled while the request runs and is turned back on only
 * when it fails.
 */
package com.melrorel.campusshield.features

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.melrorel.campusshield.R
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.models.SafetyTimer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Opened with the chosen contacts as "contactIds" ("4,9"). The user picks the minutes; the timer
 * starts on the server first and then runs on SafetyTimerActivity.
 */
class TimerSetupActivity : AppCompatActivity() {

    private val apiService = MelroRelApiService.melroRelApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer_setup)

        // Passed through as one string. A missing extra becomes an empty string, which is still
        // sent to the server.
        val contactIds = intent.getStringExtra("contactIds") ?: ""
        val timerTitle = intent.getStringExtra("timerTitle") ?: "Safety Timer"
        val primaryColor = Color.parseColor(AppColors(this).appColorPrimary)

        val title = findViewById<TextView>(R.id.titleTimerSetup)
        title.text = timerTitle
        title.setTextColor(primaryColor)
        findViewById<Button>(R.id.closeTimerSetup).setOnClickListener { finish() }

        val minutes = findViewById<NumberPicker>(R.id.timerMinutes)
        // The picker allows 1 to 180 minutes and starts at 15, so the request never carries a zero
        // or negative duration.
        minutes.minValue = 1
        minutes.maxValue = 180
        minutes.value = 15

        val startButton = findViewById<Button>(R.id.buttonStartTimer)
        startButton.setBackgroundColor(primaryColor)
        startButton.setOnClickListener {
            // Blocks repeat taps while the request is in flight; the failure branch below turns
            // the button back on.
            startButton.isEnabled = false
            val timer = SafetyTimer(title = timerTitle, contactIds = contactIds, durationMinutes = minutes.value)
            GlobalScope.launch(Dispatchers.Main) {
                val response = ApiResultHandler().safeApiCall(
                    call = { apiService.startSafetyTimerAsync(timer).await() },
                    errorMessage = "Error starting safety timer"
                )
                // The timer runs here only once the server runs it too.
                if (response?.success != true) {
                    startButton.isEnabled = true
                    Toast.makeText(this@TimerSetupActivity, getString(R.string.timer_start_failed), Toast.LENGTH_LONG).show()
                    return@launch
                }
                val intent = Intent(this@TimerSetupActivity, SafetyTimerActivity::class.java)
                // response is known to be non-null here because the check above returns on null.
                intent.putExtra("timerId", response.id)
                intent.putExtra("timerTitle", timerTitle)
                // Read from the request object, so the countdown length matches what the server
                // was sent.
                intent.putExtra("durationMinutes", timer.durationMinutes)
                startActivity(intent)
                // The setup screen is closed, so leaving the running timer does not return to it.
                finish()
            }
        }
    }
}
