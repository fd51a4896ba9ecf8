/*
 * onCreate registers a receiver for the app-internal sound-panic broadcast and starts a one-shot
 * CountDownTimer. onDestroy pairs with this by cancelling the timer and unregistering the
 * receiver. Whichever comes first, a test press or the timer's end, decides what the screen shows.
 */
package com.melrorel.campusshield.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.melrorel.campusshield.R

/**
 * Asks for a press of the paired button. While this screen is in front BluetoothService answers a
 * press with the test sound; this screen then shows success. Without a press in TEST_TIMEOUT it
 * hands over to BpbFailTest.
 */
class BpbSuccessTest : AppCompatActivity() {

    /**
     * Thirty seconds in milliseconds. It is also the tick interval, so onTick has nothing to do.
     */
    private val TEST_TIMEOUT = 30000L
    private lateinit var timer: CountDownTimer

    private val mTestPressReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Other sound-panic broadcasts, without isTesting set to true, are ignored and the
            // countdown goes on.
            if (!intent.getBooleanExtra("isTesting", false)) return
            // timer is set in onCreate right after registration, and broadcasts are delivered
            // later on the main thread, so it is initialised by the time this runs.
            timer.cancel()
            findViewById<TextView>(R.id.testStatus).text = getString(R.string.bpb_test_success)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpb_test)
        findViewById<TextView>(R.id.testStatus).text = getString(R.string.bpb_test_press)
        findViewById<Button>(R.id.testButton).apply {
            text = getString(R.string.bpb_done)
            setOnClickListener { finish() }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, mTestPressReceiver, IntentFilter("sound-panic"), ContextCompat.RECEIVER_NOT_EXPORTED)
        timer = object : CountDownTimer(TEST_TIMEOUT, TEST_TIMEOUT) {
            override fun onFinish() {
                startActivity(Intent(this@BpbSuccessTest, BpbFailTest::class.java))
                finish()
            }
            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling keeps the timer from opening BpbFailTest after the user has left with Done.
        timer.cancel()
        unregisterReceiver(mTestPressReceiver)
    }
}
