package com.melrorel.campusshield.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.melrorel.shared.models.Chat
import com.melrorel.shared.services.SignalRService
import com.squareup.moshi.Moshi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Joins the chat of the sessionId it was started with and relays its messages as "incoming-chat"
 * broadcasts. Activities bind to it to send.
 */
class ChatService : Service() {

    private val binder = LocalBinder()
    private var signalRService: SignalRService? = null
    private var sessionId: String? = null
    /**
     * Set once the hub has accepted the join; sendChat refuses until then.
     */
    @Volatile
    private var hasJoined = false

    inner class LocalBinder : Binder() {
        fun getServerInstance(): ChatService = this@ChatService
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val startedWith = intent?.getStringExtra("sessionId") ?: sessionId
        // A start with another session leaves the joined chat and joins that one.
        if (signalRService == null || startedWith != sessionId) {
            signalRService?.closeConnection()
            hasJoined = false
            sessionId = startedWith
            joinChat()
        }
        return START_NOT_STICKY
    }

    private fun joinChat() {
        val service = SignalRService("chat")
        signalRService = service
        service.hubConnection.on("ReceiveChat", { message: String, userType: String, created: String ->
            val intent = Intent("incoming-chat")
            intent.putExtra("message", message)
            intent.putExtra("userType", userType)
            intent.putExtra("created", created)
            sendBroadcast(intent)
        }, String::class.java, String::class.java, String::class.java)

        GlobalScope.launch(Dispatchers.IO) {
            try {
                service.hubConnection.start().blockingAwait()
                service.hubConnection.invoke("JoinChat", sessionId).blockingAwait()
                hasJoined = true
            } catch (ex: Exception) {
                Timber.e("Could not join chat $sessionId: ${ex.message}")
                sendBroadcast(Intent("failed-connection"))
            }
        }
    }

    /**
     * Returns false, sending nothing, until the chat is joined.
     */
    fun sendChat(chat: Chat): Boolean {
        if (!hasJoined) return false
        val chatJson = Moshi.Builder().build().adapter(Chat::class.java).toJson(chat)
        signalRService?.hubConnection?.send("SendChat", chatJson)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        signalRService?.closeConnection()
    }
}
