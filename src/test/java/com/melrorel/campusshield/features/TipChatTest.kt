/*
 * Exercises tip submission and chat rooms for a signed-in user against the StandIn server, driving
 * screens by clicking their views and then checking what the server received or what a room shows.
 * A test's screen asks for TipService or ChatService, and runTipService or runChatService then
 * runs that request by hand. One ChatService instance is created per test instance, its binder
 * registered for binds before each test, and it is destroyed after each test. submitTip and reply
 * bundle repeated steps, and waitFor polls until asynchronous network answers have landed. Reads
 * of the server's tips and chat sessions are made inside synchronized(server).
 */
package com.melrorel.campusshield.features

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.LocationResult
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.PanicTest
import com.melrorel.campusshield.R
import com.melrorel.campusshield.services.ChatService
import com.melrorel.campusshield.services.TipService
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.models.Chat
import com.melrorel.shared.models.Tip
import com.melrorel.standin.StandInServer
import com.melrorel.testing.StandIn
import com.melrorel.testing.crashes
import com.melrorel.testing.waitFor

import java.time.Duration

import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Tips and chats of a signed-in user against the stand-in server and hub. Robolectric runs no
 * service by itself: each started one is run here as the system would, and ChatService is the one
 * instance that the chat room both starts and binds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PanicTest.ShadowFusedLocation::class], instrumentedPackages = ["com.google.android.gms.location"])
class TipChatTest {
    /**
     * The Robolectric application; its shadow records the activities and services the code under
     * test asks to start, and grants permissions.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shared StandIn server whose tips and chatSessions collections the assertions inspect.
     */
    private val server = StandIn.server
    private val chatService = Robolectric.buildService(ChatService::class.java).create()

    @Before
    fun bindChatService() {
        // Hands this instance's binder to any bindService for ChatService, so a room's bind and
        // the onStartCommand in runChatService reach the same object; the unbindable-room test
        // overrides this with declareComponentUnbindable.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ChatService::class.java), chatService.get().onBind(Intent()))
    }

    @After
    fun stopChatService() {
        // Runs the service's onDestroy after every test, ending its lifecycle as the system would.
        chatService.destroy()
    }

    /**
     * started(TipService, true) supplies the intent the code under test asked for; create and
     * startCommand(0, 1) run onCreate and onStartCommand with flags 0 and start id 1, and the
     * instance is returned so a test can reach its locationCallback.
     */
    private fun runTipService(): TipService =
        Robolectric.buildService(TipService::class.java, started(TipService::class.java, true)).create().startCommand(0, 1).get()

    private fun runChatService() {
        // Delivers the start to the already bound instance instead of building a second service.
        chatService.get().onStartCommand(started(ChatService::class.java, true), 0, 1)
        // Robolectric lists the room's bind among the starts too.
        while (shadowOf(app).peekNextStartedService() != null) shadowOf(app).nextStartedService
    }

    /** Writes and sends a tip on the open tip screen, a fresh [fix] coming in while it is sent; returns it as the server got it. */
    private fun submitTip(intent: Intent, message: String, anonymous: Boolean, sendLocation: Boolean, fix: Location? = null): Tip {
        // setup() runs create, start and resume, so the form's views exist before they are filled.
        val screen = Robolectric.buildActivity(SubmitTipActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.tipMessage).setText(message)
        screen.findViewById<CheckBox>(R.id.checkAnonymous).isChecked = anonymous
        screen.findViewById<CheckBox>(R.id.checkSendLocation).isChecked = sendLocation
        // The click only asks for TipService; nothing reaches the server until runTipService runs
        // it.
        screen.findViewById<View>(R.id.buttonSubmitTip).performClick()
        val service = runTipService()
        // Without a location the tip goes out on whatever location the service already has.
        if (fix != null) {
            // Drains pending main-thread work first, so the service has done its setup before the
            // location arrives.
            shadowOf(Looper.getMainLooper()).idle()
            // Updating the shadow's location too keeps any later last-location read in step with
            // the delivered one.
            PanicTest.ShadowFusedLocation.location = fix
            // Delivers the location straight to the service's callback, as the fused provider
            // would.
            service.locationCallback.onLocationResult(LocationResult.create(listOf(fix)))
            // Advances the clock by 5 seconds so timers the service set around the location wait
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        // The screen finishes only once the tip has gone through, so waitFor polls for it.
        waitFor { screen.isFinishing }
        assertEquals(app.getString(R.string.tip_submitted), ShadowToast.getTextOfLatestToast())
        // single throws on zero or on several matches, so every test must send a message no other
        // tip on the server carries.
        return synchronized(server) { server.tips.single { it.message == message } }
    }

    @Test
    fun tipFromTileSendsCategoryFlagsAndLocation() {
        val user = StandIn.signIn()
        // The location permission lets the tip take its location path at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // This is the old last location; the assertion on latitude tells it apart from the fresh
        // one.
        PanicTest.ShadowFusedLocation.location = Location("gps").apply { latitude = 40.0; longitude = -75.0 }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val overlay = openTile(main, "tip", "Report a Tip")
        // Categories load from the server, so the overlay is polled until one of them appears.
        waitFor { find(overlay, "Suspicious Activity") != null }
        (find(overlay, "Theft")!!.parent as View).performClick()
        // started() returns the intent MainActivity asked for, which becomes the tip screen's
        // launch intent.
        val intent = started(SubmitTipActivity::class.java)
        assertEquals("Report a Tip", intent.getStringExtra("tipTitle"))

        // The device's last location is an old one; a fresh fix comes in while the tip waits for it.
        val tip = submitTip(intent, "Bike taken at the library", anonymous = true, sendLocation = true,
            fix = Location("gps").apply { latitude = 40.001; longitude = -75.002 })
        // The server's id for Theft; the tile passes the category through to the tip.
        assertEquals(11, tip.categoryId)
        assertEquals("Theft", tip.categoryName)
        assertEquals(user.id, tip.userId)
        assertTrue(tip.anonymous && tip.hasLocation)
        // 40.001 comes from the fresh location, not 40.0 from the last location, so the tip waited
        // for the newer one; the tolerance is 1e-9.
        assertEquals(40.001, tip.latitude!!, 1e-9)
    }

    @Test
    fun solicitationOpensItsCategoryAndSendsTipWithoutLocation() {
        StandIn.signIn()
        // A tip solicitation notification as MainActivity receives it, naming category 12.
        val notification = Intent(app, MainActivity::class.java).putExtra("notificationType", "tipSolicitation")
            .putExtra("categoryId", 12).putExtra("notificationMessage", "Seen the gym graffiti?")
        Robolectric.buildActivity(MainActivity::class.java, notification).setup()
        val intent = started(SubmitTipActivity::class.java)
        // The category id from the notification is turned into its name, Vandalism, in the started
        // intent.
        assertEquals("Vandalism", intent.getStringExtra("categoryName"))
        assertTrue(intent.getBooleanExtra("isCallToAction", false))

        val tip = submitTip(intent, "Paint on the gym wall", anonymous = false, sendLocation = false)
        assertEquals(12, tip.categoryId)
        assertTrue(!tip.anonymous && !tip.hasLocation)
        // Even with sendLocation off the tip carries a non-null latitude, and a tolerance of 0.0
        // requires it to be exactly 0.0.
        assertEquals(0.0, tip.latitude!!, 0.0)
    }

    @Test
    fun aTipThatCannotReachTheServerEndsTheServiceWithoutShowingItSent() {
        StandIn.signIn()
        // The phone has lost its way to the server.
        val gone = MockWebServer().apply { start(); shutdown() }
        // Points the API base URL at that closed address.
        System.setProperty("melrorel.api", gone.url("/").toString())
        // Re-applies the token already held after the property change; the test depends on the
        // service's requests then going to the closed address.
        MelroRelApiService.configureMobileAuthToken(MelroRelApiService.mobileAuthToken!!)
        val screen = Robolectric.buildActivity(SubmitTipActivity::class.java, Intent(app, SubmitTipActivity::class.java).putExtra("categoryName", "Theft")).setup().get()
        screen.findViewById<EditText>(R.id.tipMessage).setText("Bike taken at the library")
        screen.findViewById<View>(R.id.buttonSubmitTip).performClick()

        var service: TipService? = null
        // crashes collects anything thrown while the block runs; the failed send must throw
        // nothing.
        val crashes = crashes { service = runTipService() }
        assertEquals(emptyList<Throwable>(), crashes)
        // isStoppedBySelf is true once the service has called stopSelf, which is how it ends after
        // the failure.
        waitFor { shadowOf(service).isStoppedBySelf }
        // The screen stays open and no success toast shows, unlike submitTip's success path.
        assertTrue(!screen.isFinishing && ShadowToast.getTextOfLatestToast() == null)
    }

    @Test
    fun aNewChatTakesNoMoreMessagesUntilItsSessionAndServiceAreThere() {
        StandIn.signIn()
        // The room's bind to ChatService is not answered yet.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ChatService::class.java))
        // isNewChat makes the room open a session through a tip before it can chat.
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, Intent(app, ChatRoomActivity::class.java).putExtra("isNewChat", true)).setup()
        val message = room.get().findViewById<EditText>(R.id.chatMessage)
        val send = room.get().findViewById<View>(R.id.buttonSendChat)
        message.setText("A car keeps circling the lot")
        // The first send goes out as the tip that opens the session.
        send.performClick()
        message.setText("Please hurry")
        // This second send comes before any session exists.
        send.performClick()
        // Runs the tip that creates the session; ChatService is never run, and the bind is never
        // answered.
        runTipService()
        // sessionId is set once the tip's answer arrives.
        waitFor { room.get().sessionId != null }
        // A third send with a session but still no service.
        send.performClick()

        // The text is still in the box, so neither of the later sends was taken.
        assertEquals("Please hurry", message.text.toString())
        // The filter keeps only this test's two messages, since the server also holds tips from
        // other tests; only the first arrived.
        assertEquals(listOf("A car keeps circling the lot"), synchronized(server) { server.tips.map { it.message }.filter { it in listOf("A car keeps circling the lot", "Please hurry") } })
        // Taking the room down ends its lifecycle before the next test runs.
        room.pause().stop().destroy()
    }

    @Test
    fun newChatOpensSessionByTipThenTalksOverHub() {
        StandIn.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The Chat tile's overlay offers the non-emergency choice that opens a new chat room.
        openTile(main, "chat", "Chat").findViewById<View>(R.id.nonEmergencyServices).performClick()
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, started(ChatRoomActivity::class.java)).setup().get()
        // A new non-emergency chat shows the warning that no location is sent.
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.locationWarning).visibility)

        room.findViewById<EditText>(R.id.chatMessage).setText("Someone is following me")
        room.findViewById<View>(R.id.buttonSendChat).performClick()
        // The tip must run first: it creates the session that ChatService then joins.
        runTipService()
        runChatService()
        // The first chat message arrives on the server as a tip.
        val tip = synchronized(server) { server.tips.single { it.message == "Someone is following me" } }
        // Its category is the non-emergency chat string.
        assertEquals(app.getString(R.string.non_emergency_chat), tip.categoryName)
        // As the room's warning says, no location goes with it.
        assertTrue(!tip.hasLocation)
        // The session id came back with the tip's answer.
        val session = room.sessionId!!
        // The room retries the held first message every 500 ms until the service has joined.
        waitFor {
            // Each poll advances the clock 500 ms so the room's next retry is due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            synchronized(server) { server.chatSessions[session]!!.chats.any { it.message == "Someone is following me" } }
        }
        val chats = room.findViewById<View>(R.id.chatRecycler)
        waitFor { find(chats, "Someone is following me") != null }

        // A dispatcher reply goes through the hub to the room's service and then to its list.
        server.sendChatFromDispatcher(session, "Stay where you are, help is coming")
        waitFor { find(chats, "Stay where you are, help is coming") != null }
    }

    /** Replies to [session] from the stand-in until [room] shows it: replies before its service has joined reach no one. */
    private fun reply(room: ChatRoomActivity, session: String, message: String) {
        val chats = room.findViewById<View>(R.id.chatRecycler)
        var tries = 0
        waitFor {
            // tries is 0 on the first poll, so the reply is sent at once and again on polls 25, 50
            // and so on, repeating a reply that arrived before the service joined without sending
            // one on every poll.
            if (tries++ % 25 == 0) server.sendChatFromDispatcher(session, message)
            find(chats, message) != null
        }
    }

    @Test
    fun roomOpenedAfterLeavingAnotherTalksInItsOwnSessionOnly() {
        val user = StandIn.signIn()
        synchronized(server) {
            for ((id, first) in listOf("session-a" to "Lost my keys", "session-b" to "Is the shuttle running?")) {
                // Two sessions owned by this user, each holding one first message from the app
                // user.
                server.chatSessions[id] = StandInServer.ChatSession(id, user.id, mutableListOf(Chat(first, "appuser", user.id, "2026-03-02T09:00:00", id, "nonEmergency")))
            }
        }
        val roomA = Robolectric.buildActivity(ChatRoomActivity::class.java, Intent(app, ChatRoomActivity::class.java).putExtra("sessionId", "session-a")).setup()
        runChatService()
        // Replying to session-a proves room A was joined before it is left.
        reply(roomA.get(), "session-a", "They are at the front desk")

        // The room's back chevron leads to the chat page, where the other chat is opened.
        roomA.get().findViewById<View>(R.id.buttonLeaveChat).performClick()
        // MainActivity is built from the intent the chevron started.
        val main = Robolectric.buildActivity(MainActivity::class.java, started(MainActivity::class.java)).setup().get()
        // Room A is stopped but not destroyed, as when another screen covers it.
        roomA.pause().stop()
        // The chat page lists session-b by its first message once the server answers.
        waitFor { find(screen(main), "Is the shuttle running?") != null }
        (find(screen(main), "Is the shuttle running?")!!.parent as View).performClick()
        val roomB = Robolectric.buildActivity(ChatRoomActivity::class.java, started(ChatRoomActivity::class.java)).setup().get()
        // The same ChatService instance gets a second start, now for session-b.
        runChatService()
        reply(roomB, "session-b", "Every 20 minutes")
        // A reply to the left session arrives while room B is showing.
        server.sendChatFromDispatcher("session-a", "Anything else?")
        roomB.findViewById<EditText>(R.id.chatMessage).setText("Thanks")
        roomB.findViewById<View>(R.id.buttonSendChat).performClick()

        val chats = roomB.findViewById<View>(R.id.chatRecycler)
        waitFor { find(chats, "Thanks") != null }
        // Room B's message was saved in session-b.
        assertTrue(synchronized(server) { server.chatSessions["session-b"]!!.chats.any { it.message == "Thanks" } })
        // Nothing from session-a, whether its history or the late reply, shows in room B.
        assertTrue(texts(chats).none { it in listOf("Lost my keys", "They are at the front desk", "Anything else?") })
    }

    @Test
    fun chatTabOpensExistingSessionWithItsHistory() {
        // User 1 is seeded on the server with an existing session whose history the test reads.
        StandIn.signIn(server.users.first { it.id == 1 })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The chat button opens the chat page, which lists the user's sessions by a message.
        main.findViewById<View>(R.id.buttonChat).performClick()
        waitFor { find(screen(main), "Yes, until 11 PM.") != null }
        (find(screen(main), "Yes, until 11 PM.")!!.parent as View).performClick()
        val intent = started(ChatRoomActivity::class.java)
        // Tapping the listed session starts the room with that session's id.
        assertEquals("session-ada-1", intent.getStringExtra("sessionId"))

        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, intent).setup().get()
        // An existing session's room is titled with the non_emergency_tips string.
        assertEquals(app.getString(R.string.non_emergency_tips), room.findViewById<TextView>(R.id.titleChatRoom).text)
        // Both seeded messages appear once the history has loaded.
        waitFor { texts(room.findViewById(R.id.chatRecycler)).containsAll(listOf("Is the library open tonight?", "Yes, until 11 PM.")) }
    }

    @Test
    fun aRoomLeftBeforeItsChatsArriveStopsRefreshingThem() {
        StandIn.signIn(server.users.first { it.id == 1 })
        // The room is built but not yet set up.
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, Intent(app, ChatRoomActivity::class.java).putExtra("sessionId", "session-ada-1"))
        // The whole lifecycle runs inside synchronized(server), so the room is destroyed before
        // the server, held off by the same lock, can answer its request.
        val chats = synchronized(server) {
            room.setup().pause().stop().destroy()
            room.get().findViewById<RecyclerView>(R.id.chatRecycler)
        }
        // The two chats still arrive in the destroyed room's adapter.
        waitFor { chats.adapter!!.itemCount == 2 }
        // Twelve seconds of idling lets any refresh the room had scheduled come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        // Duration.ZERO means nothing is left queued on the main looper, so the room scheduled no
        // further refresh.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun chatNotificationForUnknownSessionClosesRoom() {
        StandIn.signIn()
        // A chat notification for a session the server does not have.
        val notification = Intent(app, MainActivity::class.java).putExtra("notificationType", "chat").putExtra("sessionId", "session-gone")
        Robolectric.buildActivity(MainActivity::class.java, notification).setup()
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, started(ChatRoomActivity::class.java)).setup().get()
        // Joining the unknown session is what makes the room close.
        runChatService()
        waitFor { room.isFinishing }
    }
}
