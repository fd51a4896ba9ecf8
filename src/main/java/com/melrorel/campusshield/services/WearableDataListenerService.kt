/*
 * Receives data-layer events and messages from a paired watch and turns them into local broadcasts
 * or activity launches. A data change at "/sync_panic" is rebroadcast to the app as an
 * active-panic flag. A message at "/launch_app" opens the main activity. A message at
 * "/dial_number" places a call after its payload passes a tel-URI check. A message at
 * "/archive_panic" is only logged.
 */
package com.melrorel.campusshield.services

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.melrorel.campusshield.MainActivity
import java.nio.charset.Charset
import timber.log.Timber

class WearableDataListenerService : WearableListenerService() {

    override fun onCreate() {
        super.onCreate()

        Timber.tag("WearOS -> Handheld DataLayer")
    }

    /**
     * Each event in the buffer is handled on its own, and only the item path decides what is done
     * with it.
     */
    override fun onDataChanged(dataEvent: DataEventBuffer?) {
        Timber.d("onDataChanged event received " + dataEvent)

        dataEvent?.forEach { event ->

            val dataItem = DataMapItem.fromDataItem(event.dataItem)

            Timber.d(" onDataChanged path:"+event.dataItem.uri.path)

            // Forwards the watch's active panic string as the boolean the app's receiver reads;
            // anything but "true" (or a missing key) counts as false.
            if (event.dataItem.uri.path.equals("/sync_panic")) {
                val config = dataItem.dataMap.getString("activePanic")
                val intent = Intent("update-active-panic")
                intent.putExtra("activePanic", config.toBoolean())

                sendBroadcast(intent)
            }
            else if (event.dataItem.uri.path.equals("")) {
            }
        }
    }

    /**
     * The message payload is raw bytes that are decoded as UTF-8 for logging and dialing.
     */
    override fun onMessageReceived(messageEvent: MessageEvent?) {
        if (messageEvent == null) return
        Timber.d("onMessageReceived (from watch to phone) "+String(messageEvent.data, Charset.forName("UTF-8")))
        if (messageEvent.path == "/archive_panic") {
            Timber.d("Archive Panic Message Received (from watch to phone): "+String(messageEvent.data, Charset.forName("UTF-8")))


            // Receive Message from the watch.
        } else {
            // The launcher intent targets MainActivity in this package by explicit component.
            if(messageEvent.path == "/launch_app"){
                val i = Intent(Intent.ACTION_MAIN)
                i.addCategory(Intent.CATEGORY_LAUNCHER)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                i.component = ComponentName(packageName, MainActivity::class.java.name)

                // Starting the activity through a PendingIntent sent right away uses request code
                // 0 and no flags.
                val pi = PendingIntent.getActivity(this, 0, i, 0)
                pi.send()
            }
            else if(messageEvent.path == "/dial_number"){
                // Example: "tel:123" has scheme "tel" and part "123", so it is dialed; "123" has
                // no scheme and is ignored.
                var number = String(messageEvent.data, Charset.forName("UTF-8"))
                val uri = Uri.parse(number.trim())
                if (!"tel".equals(uri.scheme, ignoreCase = true) || uri.schemeSpecificPart.isNullOrBlank()) {
                    Timber.d("Ignoring dial request with unsupported data")
                    return
                }

                val i = Intent(Intent.ACTION_CALL)
                i.data = uri

                val pi = PendingIntent.getActivity(this, 0, i, 0)
                pi.send()
            }
        }
    }

    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        super.onCapabilityChanged(capabilityInfo)
        Timber.d("onCapabilityChanged " + capabilityInfo.toString())
    }


}
