/*
 * Holds one SignalR hub connection built from a system-property base URL plus the route;
 * openConnection starts it on an AsyncTask background thread, send invokes the hub's "Test"
 * method, and closeConnection stops it.
 */
package com.melrorel.shared.services

import android.os.AsyncTask
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import timber.log.Timber

class SignalRService(route: String) {
    val hubConnection: HubConnection = HubConnectionBuilder.create(System.getProperty("melrorel.hub", "https://hub.example") + "/$route").build()
    var mobileAuthToken: String? = null
    init {
        Timber.tag("SignalRService")
        Timber.d("MelroRel API Initialized");
    }

    fun openConnection() {
        val connectionTask = HubConnectionTask()
        connectionTask.execute(hubConnection)
    }

    fun send(message: String) {
        hubConnection.send("Test", message);
    }

    class HubConnectionTask : AsyncTask<HubConnection, Void, Void>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg hubConnections: HubConnection): Void? {
            val connection = hubConnections[0]

            try {
                // Blocks the background thread until the start finishes, and any failure is only
                // logged, so callers get no error.
                connection.start().blockingAwait()
            } catch (ex: Exception) {
                // The connection could not be started; log the reason
                Timber.d("Could not connect to signalr. ${ex.message}")
            }
            return null
        }
    }

    fun closeConnection() {
        hubConnection.stop()
    }
}
