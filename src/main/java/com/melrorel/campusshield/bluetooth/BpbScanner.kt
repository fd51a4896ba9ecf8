/*
 * A tap starts a Flic2Manager scan and shows the scanning text. The scan callback either shows a
 * failure or, for a found button, links it on the server in the background, attaches
 * BluetoothService's listener, turns the service on and moves to BpbSuccessTest. The status label
 * is the only feedback, and tapping again starts a new scan.
 */
package com.melrorel.campusshield.bluetooth

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.services.BluetoothService
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.models.BluetoothButton

import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2Manager
import io.flic.flic2libandroid.Flic2ScanCallback

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Scans for a new Bluetooth panic button and pairs it: the button is linked on the server, its
 * presses are routed to BluetoothService, and BpbSuccessTest asks for a test press.
 */
class BpbScanner : AppCompatActivity() {

    private val apiService = MelroRelApiService.melroRelApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpb_scanner)
        findViewById<Button>(R.id.scanButton).setOnClickListener { scan() }
    }

    private fun scan() {
        val status = findViewById<TextView>(R.id.scanStatus)
        status.text = getString(R.string.bpb_scanning)
        Flic2Manager.getInstance().startScan(object : Flic2ScanCallback {
            override fun onComplete(result: Int, subCode: Int, button: Flic2Button?) {
                // Any result other than RESULT_SUCCESS, or a missing button, ends here, and the
                // user may tap scan again.
                if (result != Flic2ScanCallback.RESULT_SUCCESS || button == null) {
                    status.text = getString(R.string.bpb_scan_failed)
                    return
                }
                // The server link runs in the background and does not hold up pairing. The local
                // setup below goes on whatever the link's outcome.
                GlobalScope.launch {
                    ApiResultHandler().safeApiCall(
                        call = { apiService.linkBluetoothButtonAsync(BluetoothButton(button.uuid, button.name)).await() },
                        errorMessage = "Error linking Bluetooth button"
                    )
                }
                // The listener is attached before the test screen opens, so the first test press
                // can already reach BluetoothService.
                BluetoothService.getInstance().setupEventListenerForFlic2(button)
                App.applicationContext().toggleOnBluetoothService()
                startActivity(Intent(this@BpbScanner, BpbSuccessTest::class.java))
                // Finishing takes the scanner off the back stack, so leaving the test returns to
                // the screen before it.
                finish()
            }
        })
    }
}
