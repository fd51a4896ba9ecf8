// Stand-in: replaces the app's SignalR hub (every route, e.g. /mass and /chat, is one hub) with
// enough of SignalR's JSON hub protocol over a WebSocket for com.microsoft.signalr's client:
// negotiate, handshake, invocation (1), completion (3), ping (6), close (7), records ending in 0x1E.
// Methods: MobilePanic, MobileImage, ToggleMobileStreaming, JoinChat, SendChat from the app;
// PanicResult, ArchivePanic, ReceiveChat to the app.
package com.melrorel.standin

import com.melrorel.shared.models.Chat
import com.melrorel.shared.models.Panic
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.UUID

class StandInHub(private val server: StandInServer) {
    private val sockets = mutableListOf<Socket>()
    private val json = server.moshi.adapter(Any::class.java)

    fun negotiate(): String {
        val id = UUID.randomUUID().toString()
        // An ASP.NET Core SignalR server issues a connection token distinct from the connection
        // id, but this stub returns the same random UUID as both.
        return json.toJson(mapOf("connectionId" to id, "connectionToken" to id, "negotiateVersion" to 1,
                "availableTransports" to listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text", "Binary")))))
    }

    fun newSocket(): WebSocketListener = Socket()

    /** Sends an invocation to every open connection. */
    fun broadcast(target: String, arguments: List<Any?>) = synchronized(server) { sockets.forEach { it.invoke(target, arguments) } }

    /** Sends a chat to every connection that joined its session. */
    fun relayChat(chat: Chat) = synchronized(server) {
        sockets.filter { chat.sessionId in it.chats }.forEach { it.invoke("ReceiveChat", listOf(chat.message, chat.userType, chat.created)) }
    }

    inner class Socket : WebSocketListener() {
        private var webSocket: WebSocket? = null
        private var handshaken = false
        val chats = mutableSetOf<String>()

        fun send(message: Map<String, Any?>) = webSocket?.send(json.toJson(message) + RS)

        fun invoke(target: String, arguments: List<Any?>) = send(mapOf("type" to 1, "target" to target, "arguments" to arguments))

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(server) {
            this.webSocket = webSocket
            sockets.add(this)
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(server) {
            text.split(RS).filter { it.isNotBlank() }.forEach { record(it) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            onClosed(webSocket, code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(server) { sockets.remove(this); Unit }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onClosed(webSocket, 1006, "")

        private fun record(record: String) {
            // Any first record counts as the handshake: the requested protocol is not checked and
            // an empty object is always sent back, whereas a SignalR server rejects an unsupported
            // protocol with an error.
            if (!handshaken) {
                handshaken = true
                webSocket?.send("{}$RS")
                return
            }
            @Suppress("UNCHECKED_CAST") val message = json.fromJson(record) as Map<String, Any?>
            when ((message["type"] as Double).toInt()) {
                1 -> {
                    @Suppress("UNCHECKED_CAST") val arguments = message["arguments"] as List<Any?>
                    val id = message["invocationId"] as String?
                    val reply = try {
                        mapOf("type" to 3, "invocationId" to id, "result" to call(message["target"] as String, arguments))
                    } catch (e: Exception) {
                        // The exception's own message goes to the client, whereas a SignalR server
                        // by default replaces it with a generic error unless detailed errors are
                        // enabled.
                        mapOf("type" to 3, "invocationId" to id, "error" to (e.message ?: e.toString()))
                    }
                    if (id != null) send(reply)
                }
                6 -> send(mapOf("type" to 6))
                7 -> webSocket?.close(1000, null)
            }
        }

        private fun call(target: String, arguments: List<Any?>): Any? = when (target) {
            "MobilePanic" -> {
                val panic = server.moshi.adapter(Panic::class.java).fromJson(arguments[0] as String)!!
                val session = StandInServer.PanicSession(UUID.randomUUID().toString(), panic,
                        server.accepts(panic.institutionId, panic.lat ?: 0.0, panic.lng ?: 0.0))
                server.panics[session.id] = session
                invoke("PanicResult", listOf(session.accepted.toString(),
                        server.institution(panic.institutionId)?.settings?.localEmergencyNumber, session.id))
                null
            }
            "MobileImage" -> server.panics[arguments[0]]?.images?.add(arguments[1] as String) == true
            "ToggleMobileStreaming" -> server.panics[arguments[0]]?.also { it.streaming = arguments[1] as Boolean } != null
            "JoinChat" -> {
                val id = arguments[0] as String?
                if (id == null || id !in server.chatSessions) throw IllegalArgumentException("Unknown chat session $id")
                chats.add(id)
            }
            "SendChat" -> {
                val chat = server.moshi.adapter(Chat::class.java).fromJson(arguments[0] as String)!!
                server.addChat(server.chatSessions[chat.sessionId] ?: throw IllegalArgumentException("Unknown chat session"), chat)
                true
            }
            else -> throw IllegalArgumentException("Unknown hub method $target")
        }
    }

    companion object {
        const val RS = "\u001e"
    }
}
