// Stand-in: a small working replacement for the app's HTTP API (MelroRelApiService) and its SignalR
// hub (StandInHub), for tests and local runs. State lives in memory, seeded from
// stubs/server/standin-data.json; what the app posts is stored and read back.
package com.melrorel.standin

import com.melrorel.shared.models.AssessmentResponse
import com.melrorel.shared.models.AssessmentResult
import com.melrorel.shared.models.BasicResponse
import com.melrorel.shared.models.BluetoothButton
import com.melrorel.shared.models.Chat
import com.melrorel.shared.models.CheckInParams
import com.melrorel.shared.models.ClaimTemperatureRequest
import com.melrorel.shared.models.ClaimTemperatureResponse
import com.melrorel.shared.models.ConfirmRegistrationParams
import com.melrorel.shared.models.CurrentSafetyPollingStatus
import com.melrorel.shared.models.GeofenceChecker
import com.melrorel.shared.models.GeofenceResponse
import com.melrorel.shared.models.GetChatRoomParams
import com.melrorel.shared.models.GuestResponse
import com.melrorel.shared.models.IsPollActive
import com.melrorel.shared.models.MassNote
import com.melrorel.shared.models.Panic
import com.melrorel.shared.models.PointOfInterest
import com.melrorel.shared.models.RegistrationCheck
import com.melrorel.shared.models.RemoveEmergencyContactParams
import com.melrorel.shared.models.RequestAppParams
import com.melrorel.shared.models.RequestVerificationParams
import com.melrorel.shared.models.SafetyContact
import com.melrorel.shared.models.SafetyTimer
import com.melrorel.shared.models.SafetyTimerResponse
import com.melrorel.shared.models.Tip
import com.melrorel.shared.models.Tracker
import com.melrorel.shared.models.User
import com.melrorel.shared.models.VerificationAttempt
import com.melrorel.shared.models.VerificationParams
import com.squareup.moshi.Moshi
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

class StandInServer(dataFile: File = File(System.getProperty("melrorel.standin.data") ?: "stubs/server/standin-data.json")) {
    val moshi: Moshi = Moshi.Builder().build()
    val data: StandInData = moshi.adapter(StandInData::class.java).fromJson(dataFile.readText())!!
    val web = MockWebServer()
    val hub = StandInHub(this)
    private val random = SecureRandom()
    private var nextId = 1000

    // State; read it under synchronized(server) while the app runs.
    val users = data.users.toMutableList()
    val pins = mutableMapOf<Int, String>()
    val codes = mutableMapOf<String, String>()
    val contacts = mutableMapOf<Int, MutableList<SafetyContact>>()
    val pointsOfInterest = mutableMapOf<Int, MutableList<PointOfInterest>>()
    val buttons = mutableMapOf<Int, MutableList<BluetoothButton>>()
    val buttonCheckIns = mutableListOf<BluetoothButton>()
    val timers = mutableListOf<TimerRecord>()
    val tips = mutableListOf<Tip>()
    val chatSessions = mutableMapOf<String, ChatSession>()
    val checkIns = mutableListOf<CheckInParams>()
    val panics = mutableMapOf<String, PanicSession>()
    val trackers = mutableListOf<Tracker>()
    val assessmentResults = mutableMapOf<Int, AssessmentResult>()
    val massNotes = data.institutions.associate { it.settings.institutionId to it.massNotes.toMutableList() }.toMutableMap()

    class TimerRecord(val userId: Int, val timer: SafetyTimer, var state: String = "running")
    class ChatSession(val id: String, val userId: Int, val chats: MutableList<Chat> = mutableListOf())

    init {
        data.chats.forEach { chatSessions.getOrPut(it.sessionId) { ChatSession(it.sessionId, it.userId) }.chats.add(it) }
    }

    val baseUrl: String get() = "http://127.0.0.1:${web.port}"

    fun start(port: Int = 0): StandInServer {
        web.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        })
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    // ---- Stand-in-only calls (the dispatcher's side), also reachable over HTTP under /standin/.

    @Synchronized fun lastCode(phone: String): String? = codes[phone]

    /** Archives a panic session: ArchivePanic(sessionId) goes to the app over the hub. */
    @Synchronized fun archivePanic(sessionId: String): Boolean {
        val session = panics[sessionId] ?: return false
        session.archived = true
        hub.broadcast("ArchivePanic", listOf(sessionId))
        return true
    }

    /** The other side of a chat writes a message. */
    @Synchronized fun sendChatFromDispatcher(sessionId: String, message: String): Boolean {
        val session = chatSessions[sessionId] ?: return false
        addChat(session, Chat(message, "dispatcher", 0, null, sessionId, session.chats.lastOrNull()?.chatType))
        return true
    }

    @Synchronized fun addMassNote(institutionId: Int, note: MassNote) {
        massNotes.getOrPut(institutionId) { mutableListOf() }.add(note)
    }

    /** A new signed-up user of the institution, with a fresh token. */
    @Synchronized fun addUser(institutionId: Int = 1): User {
        val id = nextId++
        return User("Test User $id", "user$id@test.example", "+1555${1000000 + id}", institutionId, id,
                UUID.randomUUID().toString(), newToken()).also { users.add(it) }
    }

    @Synchronized fun userByPhone(phone: String): User? = users.firstOrNull { it.phone == phone }

    fun institution(id: Int): InstitutionData? = data.institutions.firstOrNull { it.settings.institutionId == id }

    fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis()))

    fun addChat(session: ChatSession, chat: Chat) {
        val stamped = chat.copy(created = now())
        session.chats.add(stamped)
        hub.relayChat(stamped)
    }

    /** Panic rule: accepted when the institution has no geofence or its geofence holds the point. */
    fun accepts(institutionId: Int, lat: Double, lng: Double): Boolean {
        val institution = institution(institutionId) ?: return false
        return institution.geofence?.holds(lat, lng) ?: true
    }

    private fun newCode(phone: String): String {
        var code: String
        do code = String.format("%06d", random.nextInt(1000000)) while (codes.containsValue(code))
        codes[phone] = code
        println("[stand-in] verification code for $phone: $code")
        return code
    }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    // ---- HTTP

    private class Reply(val code: Int, val text: String) : Exception(text)

    private inner class Call(val request: RecordedRequest) {
        val text: String = request.body.readUtf8()
        val user: User? = request.getHeader("Authorization")?.removePrefix("911Auth")?.trim()
            ?.takeIf { it.isNotEmpty() }?.let { token -> users.firstOrNull { it.mobileAuthToken == token } }

        fun me(): User = user ?: throw Reply(401, "{\"success\":false,\"message\":\"not signed in\"}")
        fun myInstitution(): InstitutionData = institution(me().institutionId) ?: throw Reply(404, "{\"success\":false}")
        fun <T> body(type: Class<T>): T = moshi.adapter(type).fromJson(text) ?: throw Reply(400, "{\"success\":false}")
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        fun form(name: String): String? = text.split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
    }

    private val routes: Map<String, Call.() -> Any?> = mapOf(
        // App start
        "GET /Mobile/GetInstitutionSettings" to { institution(query("institutionId")!!.toInt())?.settings ?: throw Reply(404, "{}") },
        "GET /Mobile/GetInstitutions" to {
            val ids = query("institutionIds").orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
            data.institutions.map { it.settings }.filter { ids.isEmpty() || it.institutionId in ids }
        },
        "POST /Mobile/CheckIn" to { val p = body(CheckInParams::class.java); checkIns.add(p); BasicResponse(users.any { it.mobileAuthToken == p.mobileAuthToken }) },
        // Registration and sign-in
        "POST /Mobile/CheckRegistrationDetails" to {
            val u = body(User::class.java)
            when {
                users.any { it.phone == u.phone } -> RegistrationCheck(false, "phone already registered")
                users.any { it.email.equals(u.email, true) } -> RegistrationCheck(false, "email already registered")
                else -> RegistrationCheck(true)
            }
        },
        "POST /Mobile/RequestVerification" to { newCode(body(RequestVerificationParams::class.java).phone); BasicResponse(true) },
        "POST /Mobile/SignInRequest" to {
            val phone = form("phone").orEmpty()
            if (users.any { it.phone == phone }) { newCode(phone); BasicResponse(true) } else BasicResponse(false, "account not found")
        },
        "POST /Mobile/Verify" to {
            val p = body(VerificationParams::class.java)
            val phone = codes.entries.firstOrNull { it.value == p.token }?.key
            val user = phone?.let { ph -> users.firstOrNull { it.phone == ph } }
            if (user == null || (p.userId ?: 0) !in listOf(0, user.id)) VerificationAttempt(false, "token mismatch")
            else { codes.remove(phone); VerificationAttempt(true, null, user) }
        },
        "POST /Mobile/ConfirmRegistration" to {
            val p = body(ConfirmRegistrationParams::class.java)
            if (p.token.isEmpty() || codes[p.phone] != p.token) throw Reply(400, "{\"success\":false,\"message\":\"token mismatch\"}")
            codes.remove(p.phone)
            User(p.fullName, p.email, p.phone, p.institutionId, nextId++, UUID.randomUUID().toString(), newToken()).also { users.add(it) }
        },
        "POST /Mobile/Guest" to {
            val code = body(VerificationParams::class.java).token
            data.institutions.firstOrNull { it.guestCode != null && it.guestCode == code }
                ?.let { GuestResponse(true, it.settings.institutionId) } ?: GuestResponse(false)
        },
        "POST /Mobile/SetSecurePin" to { pins[me().id] = form("pin").orEmpty(); BasicResponse(true) },
        "GET /Mobile/GetUpdatedUserBySession" to { me() },
        // Main screen
        "POST /Mobile/RequestAppSettings" to { institution(body(RequestAppParams::class.java).institutionId)?.features ?: emptyList<Any>() },
        "GET /Mobile/GetUserPointsOfInterest" to { pointsOfInterest[me().id].orEmpty() },
        "GET /Mobile/DoesUserHavePointsOfInterest" to { BasicResponse(true, if (pointsOfInterest[me().id].isNullOrEmpty()) "False" else "True") },
        "POST /Mobile/InsertPointOfInterest" to {
            val poi = body(PointOfInterest::class.java)
            pointsOfInterest.getOrPut(me().id) { mutableListOf() }.add(poi.copy(id = nextId++)); BasicResponse(true)
        },
        "POST /Mobile/DeleteUserPointOfInterest" to {
            val id = body(PointOfInterest::class.java).id
            BasicResponse(pointsOfInterest[me().id]?.removeAll { it.id == id } == true)
        },
        // Panic
        "GET /Mobile/GetActiveEmergencyButtons" to { myInstitution().emergencyButtons.filter { it.isActive } },
        "POST /Mobile/CheckForGeofence" to {
            val g = body(GeofenceChecker::class.java)
            GeofenceResponse(accepts(g.institutionId, g.latitude.toDouble(), g.longitude.toDouble()))
        },
        "POST /Mobile/Tracker" to { trackers.add(body(Tracker::class.java)); BasicResponse(true) },
        // Bluetooth buttons
        "POST /BluetoothButton/LinkButton" to {
            val b = body(BluetoothButton::class.java)
            val mine = buttons.getOrPut(me().id) { mutableListOf() }
            mine.removeAll { it.uuid == b.uuid }; mine.add(b); BasicResponse(true)
        },
        "POST /BluetoothButton/DeLinkButton" to { val b = body(BluetoothButton::class.java); BasicResponse(buttons[me().id]?.removeAll { it.uuid == b.uuid } == true) },
        "POST /BluetoothButton/UpdateNickname" to {
            val b = body(BluetoothButton::class.java)
            val mine = buttons[me().id].orEmpty().toMutableList()
            val i = mine.indexOfFirst { it.uuid == b.uuid }
            if (i >= 0) buttons[me().id]!![i] = b
            BasicResponse(i >= 0)
        },
        "POST /BluetoothButton/CheckIn" to { me(); buttonCheckIns.add(body(BluetoothButton::class.java)); BasicResponse(true) },
        // Tips and chat
        "GET /Mobile/GetTipCategories" to { myInstitution().tipCategories },
        "POST /Mobile/SubmitTip" to {
            val tip = body(Tip::class.java)
            tips.add(tip)
            val id = UUID.randomUUID().toString()
            chatSessions[id] = ChatSession(id, user?.id ?: tip.userId)
            GetChatRoomParams(id)
        },
        "POST /Mobile/GetChatRoom" to { chatSessions[body(GetChatRoomParams::class.java).sessionId]?.chats ?: emptyList<Chat>() },
        "GET /Mobile/GetUniqueChats" to { val id = me().id; chatSessions.values.filter { it.userId == id }.mapNotNull { it.chats.lastOrNull() } },
        // Safety timer
        "GET /Mobile/GetContactList" to { contacts[me().id].orEmpty() },
        "POST /Mobile/AddEmergencyContact" to {
            val c = body(SafetyContact::class.java).copy(id = nextId++)
            contacts.getOrPut(me().id) { mutableListOf() }.add(c); c
        },
        "POST /Mobile/RemoveEmergencyContact" to {
            val id = body(RemoveEmergencyContactParams::class.java).id
            BasicResponse(contacts[me().id]?.removeAll { it.id == id } == true)
        },
        "POST /Mobile/StartSafetyTimer" to {
            val t = body(SafetyTimer::class.java).copy(id = nextId++)
            timers.add(TimerRecord(me().id, t)); SafetyTimerResponse(true, t.id)
        },
        "POST /Mobile/EndSafetyTimer" to { BasicResponse(setTimerState(me().id, body(SafetyTimer::class.java).id, "ended")) },
        "POST /Mobile/ExpireSafetyTimer" to { BasicResponse(setTimerState(me().id, body(SafetyTimer::class.java).id, "expired")) },
        // Information overlays
        "GET /Mobile/GetResources" to { myInstitution().resources },
        "GET /BusTracker/GetBusRoutes" to { myInstitution().busRoutes },
        "GET /BusTracker/GetBusStops" to { val route = query("routeId")?.toInt(); myInstitution().busStops.filter { it.routeId == route } },
        "GET /Mobile/GetSafetyMapPins" to { myInstitution().safetyMapPins },
        // Notifications
        "GET /Mobile/RetrieveMissedNotifications" to { massNotes[me().institutionId].orEmpty() },
        "GET /Mobile/IsNoteActive" to { IsPollActive(poll(query("institutionId")!!.toInt(), query("sendNoteId")!!.toInt())?.active == true) },
        "GET /Mobile/GetUserPollingStatus" to {
            val id = query("sendNoteId")!!.toInt()
            CurrentSafetyPollingStatus(poll(me().institutionId, id)?.statuses?.get(query("email")) ?: "No Response")
        },
        // Self-assessment
        "GET /Mobile/GetAssessments" to { myInstitution().assessments },
        "GET /Mobile/GetUserAssessment" to { assessmentResults[me().id] ?: AssessmentResult() },
        "POST /Mobile/SubmitAssessmentResult" to {
            val result = body(AssessmentResult::class.java)
            val rule = myInstitution().assessmentRule
            val pass = result.answers.all { it == rule.passingAnswer }
            assessmentResults[me().id] = result.copy(valid = true)
            AssessmentResponse(true, pass, !pass, rule.requiresTemperature, rule.privacyLevel,
                    System.currentTimeMillis() + rule.badgeHours * 3600000L)
        },
        "POST /Temperature/ClaimTemperatureReading" to {
            val reading = data.temperatureReadings[body(ClaimTemperatureRequest::class.java).code]
            ClaimTemperatureResponse(reading != null, reading != null && reading < data.temperatureLimit)
        },
        // Stand-in-only
        "GET /standin/code" to { mapOf("code" to (codes[query("phone")] ?: throw Reply(404, "{}"))) },
        "POST /standin/archive" to { BasicResponse(archivePanic(query("sessionId").orEmpty())) },
        "POST /standin/chat" to { BasicResponse(sendChatFromDispatcher(query("sessionId").orEmpty(), query("message").orEmpty())) }
    )

    private fun setTimerState(userId: Int, id: Int, state: String): Boolean =
            timers.firstOrNull { it.userId == userId && it.timer.id == id && it.state == "running" }?.also { it.state = state } != null

    private fun poll(institutionId: Int, sendNoteId: Int): Poll? = institution(institutionId)?.polls?.firstOrNull { it.sendNoteId == sendNoteId }

    @Synchronized private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath() ?: request.path
        if (request.getHeader("Upgrade").equals("websocket", true)) return MockResponse().withWebSocketUpgrade(hub.newSocket())
        if (request.method == "POST" && path.endsWith("/negotiate")) return json(200, hub.negotiate())
        val route = routes["${request.method} $path"] ?: return json(404, "{\"success\":false,\"message\":\"no such stand-in endpoint\"}")
        return try {
            json(200, moshi.adapter(Any::class.java).toJson(route(Call(request))))
        } catch (reply: Reply) {
            json(reply.code, reply.text)
        } catch (e: Exception) {
            println("[stand-in] $path: $e")
            json(400, moshi.adapter(Any::class.java).toJson(mapOf("success" to false, "message" to e.toString())))
        }
    }

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    class PanicSession(val id: String, val panic: Panic, val accepted: Boolean) {
        var archived = false
        var streaming: Boolean? = null
        val images = mutableListOf<String>()
    }
}

/** Runs the stand-in alone: prints its base URL (for `melrorel.api` and `melrorel.hub`) and serves until stopped. */
fun main(args: Array<String>) {
    val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 0)
    println("[stand-in] serving at ${server.baseUrl}")
    Thread.currentThread().join()
}
