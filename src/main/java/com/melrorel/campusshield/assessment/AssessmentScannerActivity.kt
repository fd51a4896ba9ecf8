/*
 * Sends the typed reading code to the server. When the reply has passed set to true, it records
 * the passed check in the shared preferences, broadcasts assessment-feature-click with feature
 * viewBadge and closes.
 */
package com.melrorel.campusshield.assessment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melrorel.campusshield.R
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.models.ClaimTemperatureRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The temperature check a badge waits for: the user gives the code of a reading, the server
 * decides, and a passing reading opens the badge.
 */
class AssessmentScannerActivity : AppCompatActivity() {
    val apiService = MelroRelApiService.melroRelApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assessment_scanner)

        findViewById<Button>(R.id.scannerSubmit).setOnClickListener {
            claimReading(findViewById<EditText>(R.id.scannerCode).text.toString())
        }
    }

    private fun claimReading(code: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val response = ApiResultHandler().safeApiCall(
                call = { apiService.claimTemperatureReadingAsync(ClaimTemperatureRequest(code)).await() },
                errorMessage = "Error claiming the temperature reading"
            )
            // A null response, a null passed value and passed false all count as failing. The
            // screen then stays open for another code.
            if (response?.passed != true) {
                findViewById<TextView>(R.id.scannerMessage).setText(R.string.temperature_check_failed)
                return@launch
            }
            // apply updates the in-memory preferences at once, so a reader acting on the broadcast
            // below already sees the flag.
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean(getString(R.string.assessment_temperature_check_passed), true)
                .apply()

            // The feature extra viewBadge names what the receiver of assessment-feature-click
            // should show.
            val sIntent = Intent("assessment-feature-click")
            sIntent.putExtra("feature", "viewBadge")
            sendBroadcast(sIntent)
            finish()
        }
    }
}
