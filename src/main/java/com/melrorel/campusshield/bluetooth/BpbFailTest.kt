/*
 * Reuses the test layout with failure texts. Its button starts BpbSuccessTest again and finishes
 * this screen, so going back from the new test does not return here.
 */
package com.melrorel.campusshield.bluetooth

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melrorel.campusshield.R

/**
 * Tells that no press arrived from the paired button and offers another test.
 */
class BpbFailTest : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpb_test)
        findViewById<TextView>(R.id.testStatus).text = getString(R.string.bpb_test_failed)
        findViewById<Button>(R.id.testButton).apply {
            text = getString(R.string.bpb_try_again)
            setOnClickListener {
                startActivity(Intent(this@BpbFailTest, BpbSuccessTest::class.java))
                finish()
            }
        }
    }
}
