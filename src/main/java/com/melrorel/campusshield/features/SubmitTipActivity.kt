/*
 * Collects a tip message for the category named in the launching intent, starts TipService with
 * it, and waits for the service's "tip-response" broadcast before closing. onCreate copies the
 * category extras into two fields, and the submit click later puts them into the service intent.
 * The title and buttons are drawn in the institution's primary color. The receiver is registered
 * in onResume and unregistered in onPause, so a response broadcast while the activity is paused
 * does not reach it.
 */
package com.melrorel.campusshield.features

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.melrorel.campusshield.R
import com.melrorel.campusshield.services.TipService
import com.melrorel.shared.helpers.AppColors

import timber.log.Timber

/**
 * Writes one tip for the category it was opened with and hands it to TipService. A solicitation
 * also passes its call to action, which is shown above the message.
 */
class SubmitTipActivity : AppCompatActivity() {

    /**
     * Filled from the launching intent in onCreate, 0 when the extra is absent, and passed
     * unchanged to TipService.
     */
    private var categoryId = 0
    private var categoryName = ""

    /**
     * TipService answers with "tip-response" once the server has the tip.
     */
    private val tipResponseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Logs the session id the response carries, confirms with a toast and closes the screen.
        // The intent is not checked further, so any "tip-response" broadcast counts as success.
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("Tip submitted, session ${intent.getStringExtra("sessionId")}")
            Toast.makeText(this@SubmitTipActivity, getString(R.string.tip_submitted), Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submit_tip)

        categoryId = intent.getIntExtra("categoryId", 0)
        categoryName = intent.getStringExtra("categoryName") ?: ""
        val primaryColor = Color.parseColor(AppColors(this).appColorPrimary)

        val title = findViewById<TextView>(R.id.titleSubmitTip)
        // A tipTitle extra overrides the heading; without it the category name is shown.
        title.text = intent.getStringExtra("tipTitle") ?: categoryName
        title.setTextColor(primaryColor)
        findViewById<TextView>(R.id.categorySubmitTip).text = categoryName

        val callToAction = findViewById<TextView>(R.id.callToAction)
        // The call-to-action view keeps its layout visibility unless this extra is true.
        if (intent.getBooleanExtra("isCallToAction", false)) {
            callToAction.text = intent.getStringExtra("callToAction")
            callToAction.visibility = View.VISIBLE
        }

        val closeButton = findViewById<Button>(R.id.closeSubmitTip)
        closeButton.setTextColor(primaryColor)
        closeButton.setOnClickListener { finish() }

        val submitButton = findViewById<Button>(R.id.buttonSubmitTip)
        submitButton.setBackgroundColor(primaryColor)
        submitButton.setOnClickListener {
            val message = findViewById<EditText>(R.id.tipMessage).text.toString()
            // A blank tip is not sent.
            if (message.isBlank()) return@setOnClickListener
            // Disabled before the service starts so a second tap cannot send the same tip again.
            // Nothing here re-enables it; the screen closes when the response arrives.
            submitButton.isEnabled = false
            Intent(this, TipService::class.java).also { intent ->
                intent.putExtra("message", message)
                intent.putExtra("anonymous", findViewById<CheckBox>(R.id.checkAnonymous).isChecked)
                intent.putExtra("sendLocation", findViewById<CheckBox>(R.id.checkSendLocation).isChecked)
                intent.putExtra("categoryName", categoryName)
                intent.putExtra("categoryId", categoryId)
                // This screen always sends an empty attachment list.
                intent.putExtra("attachmentIds", "")
                startService(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ContextCompat.registerReceiver(
            this, tipResponseReceiver, IntentFilter("tip-response"), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onPause() {
        super.onPause()
        // Matches the registerReceiver call in onResume, so each pause and resume cycle registers
        // and unregisters exactly once.
        unregisterReceiver(tipResponseReceiver)
    }
}
