package com.melrorel.campusshield.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.shared.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.models.BluetoothButton

import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2ButtonListener

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Keeps the app running in the foreground while Bluetooth panic buttons are paired, so a press
 * reaches it at any time.
 */
class BluetoothService : Service() {
    companion object {
        private val instance = BluetoothService()

        fun getInstance(): BluetoothService = instance
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.bluetooth_service_running))
                .setLocalOnly(true)
                .build()
        // Its own id, apart from the panic's 1000, so each service keeps its notification.
        startForeground(1001, notification)
        return START_STICKY
    }

    /**
     * A press launches the panic; while a Bluetooth tutorial screen is in front it only plays the
     * test sound and checks the button in.
     */
    fun setupEventListenerForFlic2(button: Flic2Button) {
        button.addListener(object : Flic2ButtonListener() {
            override fun onButtonClickOrHold(button: Flic2Button, wasQueued: Boolean, lastQueued: Boolean, timestamp: Long, isClick: Boolean, isHold: Boolean) {
                val app = App.applicationContext()
                Timber.d("Bluetooth button pressed, tutorial: ${app.isBluetoothTutorialMode}")
                if (!app.isBluetoothTutorialMode) {
                    app.launchPanic()
                    return
                }
                val intent = Intent("sound-panic")
                intent.putExtra("isSuccess", true)
                intent.putExtra("isTesting", true)
                app.sendBroadcast(intent)
                GlobalScope.launch {
                    ApiResultHandler().safeApiCall(
                        call = { MelroRelApiService.melroRelApi.bluetoothCheckInAsync(BluetoothButton(button.uuid, button.name)).await() },
                        errorMessage = "Error checking in Bluetooth button"
                    )
                }
            }
        })
    }
}
