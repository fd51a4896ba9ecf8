/*
 * Rebuilds one row per Flic 2 button each time the screen resumes, so buttons paired in BpbScanner
 * appear on return. Saving a nickname renames the button locally and then tells the server.
 * Forgetting a button removes it locally, tells the server, stops the Bluetooth service when no
 * button of either kind remains, and redraws the list.
 */
package com.melrorel.campusshield.bluetooth

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.models.BluetoothButton

import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Lists the paired Bluetooth panic buttons, each with a nickname that can be saved and a way to
 * forget it, and leads to BpbScanner to pair another.
 */
class BpbMain : AppCompatActivity() {

    private val apiService = MelroRelApiService.melroRelApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpb_main)
        findViewById<Button>(R.id.addButton).setOnClickListener {
            startActivity(Intent(this, BpbScanner::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        showButtons()
    }

    private fun showButtons() {
        val list = findViewById<LinearLayout>(R.id.buttonList)
        // Old rows are dropped first, so repeated calls never duplicate buttons.
        list.removeAllViews()
        for (button in Flic2Manager.getInstance().buttons) {
            val row = layoutInflater.inflate(R.layout.cell_bluetooth_button, list, false)
            val nickname = row.findViewById<EditText>(R.id.nickname)
            nickname.setText(button.name)
            row.findViewById<Button>(R.id.saveNickname).setOnClickListener {
                // The rename takes effect locally at once, and the server update runs in the
                // background afterwards.
                button.name = nickname.text.toString()
                // GlobalScope.launch without a dispatcher runs the call on Dispatchers.Default.
                GlobalScope.launch {
                    ApiResultHandler().safeApiCall(
                        call = { apiService.updateBluetoothNicknameAsync(BluetoothButton(button.uuid, button.name)).await() },
                        errorMessage = "Error updating Bluetooth button nickname"
                    )
                }
            }
            row.findViewById<Button>(R.id.forgetButton).setOnClickListener {
                Flic2Manager.getInstance().forgetButton(button)
                GlobalScope.launch {
                    ApiResultHandler().safeApiCall(
                        call = { apiService.deLinkBluetoothButtonAsync(BluetoothButton(button.uuid, button.name)).await() },
                        errorMessage = "Error unlinking Bluetooth button"
                    )
                }
                // Without paired buttons the service has nothing to listen for.
                if (FlicManager.getManager().knownButtons.size + Flic2Manager.getInstance().buttons.size == 0) {
                    // Runs only when neither manager knows any button. For example, one older
                    // button with no Flic 2 buttons keeps the service on.
                    App.applicationContext().toggleOffBluetoothService()
                }
                // Redraws right away because the forgotten button is gone from Flic2Manager's
                // list, and onResume does not run here.
                showButtons()
            }
            list.addView(row)
        }
    }
}
