/*
 * Runs a chat screen that lists Chat messages in a RecyclerView and sends new ones. For an
 * existing session it loads the history from the API, then starts and binds ChatService and sends
 * through the bound instance. For a new chat, the first message goes to TipService instead and is
 * held in storedChat. When a "tip-response" broadcast delivers the session id, the screen switches
 * to the bound-service path and retries sending that held message. Local broadcasts feed incoming
 * messages and failures while the screen is resumed, and a Handler loop re-renders the list every
 * few seconds.
 */
package com.melrorel.campusshield.features

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.dataAdapters.ChatRoomAdapter
import com.melrorel.campusshield.services.ChatService
import com.melrorel.campusshield.services.TipService
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.getOffsetGrey
import com.melrorel.shared.models.Chat
import com.melrorel.shared.models.GetChatRoomParams

import kotlinx.android.synthetic.main.activity_chat_room.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * The chats list is only changed in place, never reassigned, and every change is followed by a
 * notify call on viewAdapter.
 */
class ChatRoomActivity : AppCompatActivity() {

    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Set from the "chatType" extra when present. It picks the title and the tip category and is
     * stamped onto every Chat built here.
     */
    private var chatType : String = "nonEmergency"

    val apiService = MelroRelApiService.melroRelApi

    /**
     * True means no session exists yet, so the send button routes to initiateNewTip. The
     * tip-response receiver sets it back to false.
     */
    var isNewChat = false
    var sessionId : String? = null
    /**
     * Holds the first message of a new chat until a session id arrives. While it is non-null in a
     * new chat, the send button ignores input.
     */
    var storedChat : Chat? = null

    var chats : MutableList<Chat> = arrayListOf()

    lateinit var viewAdapter : RecyclerView.Adapter<*>
    lateinit var recyclerView : RecyclerView
    /**
     * Both stay uninitialized until a refresh loop is first scheduled. Callers therefore wrap
     * removeCallbacks in try/catch, which catches the uninitialized-property exception on first
     * use.
     */
    lateinit var mHandler : Handler
    lateinit var mRunnable: Runnable

    lateinit var mService: ChatService
    /**
     * Set by the connection callbacks and cleared wherever this screen unbinds. sendChat is only
     * called on mService while this is true.
     */
    var mBound = false

    /**
     * Handles "incoming-chat" broadcasts. A missing message or userType becomes an empty string,
     * the user id is always 0, and the current sessionId and chatType are attached.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Get extra data included in the Intent
            val message = intent.getStringExtra("message") ?: ""
            val userType = intent.getStringExtra("userType") ?: ""
            val chat = Chat(message, userType, 0, intent.getStringExtra("created"), sessionId ?: "", chatType)
            chats.add(chat)
            // The new item's index is the count after adding minus one: with 3 chats already
            // shown, the message is inserted and scrolled to at index 3.
            viewAdapter.notifyItemInserted(chats.count() - 1)
            recyclerView.smoothScrollToPosition(chats.count() - 1)

            Timber.d("Receiver Got message: $message")
        }
    }

    /**
     * Handles "tip-response": the session now exists, so the screen leaves new-chat mode and
     * starts and binds ChatService for that session.
     */
    private val mTipResponseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            sessionId = intent.getStringExtra("sessionId")
            isNewChat = false
            Timber.d("initializeNewCHatRoom")
            initializeChatRoom()
            storedChat?.let {
                // Requires the broadcast to carry a "sessionId" extra, so the held first message
                // gets the new session id.
                it.sessionId = sessionId!!
                GlobalScope.launch(Dispatchers.Main) {
                    // wait for connection to be established before sending the initial chat message
                    var waiting = true
                    // The loop retries every 500 ms until the service is bound and sendChat
                    // returns true, or until the screen is destroyed.
                    while (waiting && !isDestroyed) { // only ends the loop if the chat was sent
                        Timber.d("Waiting for chat connection : has bound ? $mBound")
                        // bindService connects asynchronously, so mBound is usually still false on
                        // the first passes. A false result from sendChat also causes another wait.
                        if (mBound && mService.sendChat(storedChat!!)) {
                            waiting = false
                        } else {
                            delay(500L)
                        }
                    }
                }
            }
        }
    }

    /**
     * A "failed-connection" broadcast simply closes this screen.
     */
    private val mFailedConnectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.e("Failed to connect and join group.")
            this@ChatRoomActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room)

        Timber.tag("ChatRoom")

        intent.extras?.let{
            sessionId = it.getString("sessionId")
            isNewChat = it.getBoolean("isNewChat", false)
            chatType = it.getString("chatType") ?: chatType
        }

        // Any other chatType leaves the title text as the layout defines it.
        when(chatType) {
            "emergency" -> {
                titleChatRoom.text = getString(R.string.emergency_services)
            }

            "nonEmergency" -> {
                titleChatRoom.text = getString(R.string.non_emergency_tips)
            }
        }

        // The warning shows only for a new chat and is hidden again once its first message is
        // sent.
        locationWarning.visibility = if(isNewChat)View.VISIBLE else View.GONE

        var appColorPrimary = AppColors(this).appColorPrimary
        chatHeader.setBackgroundColor(Color.WHITE)
        // appColorPrimary must be a string Color.parseColor accepts, such as "#3366CC", or each of
        // these calls throws IllegalArgumentException.
        chatRecycler.setBackgroundColor(getOffsetGrey(Color.parseColor(appColorPrimary)))
        titleChatRoom.setTextColor(Color.parseColor(appColorPrimary))
        buttonLeaveChat.setTextColor(Color.parseColor(appColorPrimary))

        if (resources.getBoolean(R.bool.is_right_to_left)) {
            buttonLeaveChat.text = getString(R.string.fa_chevron_right)
        }

        // Opens MainActivity with gotoChat set; this activity is not finished here.
        buttonLeaveChat.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("gotoChat", true)
            startActivity(intent)
        }

        viewManager = LinearLayoutManager(this)
        viewAdapter = ChatRoomAdapter(chats, appColorPrimary)

        chatRecycler.apply {
            setHasFixedSize(false)
            // Disables caching of ViewHolders
            recycledViewPool.setMaxRecycledViews(0, 0)
            recycledViewPool.setMaxRecycledViews(1, 0)
            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }

        // The receivers and getChats scroll through this reference.
        recyclerView = chatRecycler

        // Only an existing chat with a non-blank session id loads history and connects at once. A
        // new chat waits for tip-response, and a blank id leaves the screen empty and unconnected.
        if(!isNewChat){
            if ((sessionId ?: "").isNotBlank()){
                getChats()
                initializeChatRoom()
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            chatMessage.backgroundTintList = ColorStateList.valueOf(Color.parseColor(appColorPrimary))
        }
        buttonSendChat.setTextColor(Color.parseColor(appColorPrimary))

        buttonSendChat.setOnClickListener {
            // Blank input is ignored and the field is not cleared. So is input while a new chat's
            // first message waits for its session, or before the chat service is bound.
            if(!chatMessage.text.isNullOrBlank() && (if (isNewChat) storedChat == null else mBound)) {
                // The stored user id defaults to 0 when the preference is missing.
                val userId = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                    .getInt(getString(R.string.user_id), 0)
                val chat = Chat(chatMessage.text.toString(), "appuser", userId, null, sessionId ?: "", chatType)
                // The result of sendChat is not checked, and the input is cleared on either path.
                if (isNewChat) initiateNewTip(chat)
                else mService.sendChat(chat)

                chatMessage.setText("")
            }
        }
    }

    /**
     * Reuses this screen for another session: the old list and service connection are torn down,
     * then history is reloaded and the service rebound. isNewChat is left as it was.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        newIntent?.extras?.let{
            sessionId = it.getString("sessionId")
        }

        val size = chats.size
        chats.clear()
        // The size is captured before clearing: 5 shown items give a removed range starting at 0
        // with count 5.
        viewAdapter.notifyItemRangeRemoved(0, size)
        // The following initializeChatRoom sends a start intent that carries the updated sessionId
        // extra.
        stopService(Intent(this, ChatService::class.java))
        if(mBound) {
            unbindService(connection)
            mBound = false
        }
        getChats()
        initializeChatRoom()
    }


    /**
     * Receivers live only between onResume and onPause, so broadcasts sent while paused never
     * reach this screen. NOT_EXPORTED limits them to broadcasts from this app.
     */
    override fun onResume() {
        super.onResume()

        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "incoming-chat".
        ContextCompat.registerReceiver(
            this, mMessageReceiver, IntentFilter("incoming-chat"), ContextCompat.RECEIVER_NOT_EXPORTED
        )

        ContextCompat.registerReceiver(
            this, mTipResponseReceiver, IntentFilter("tip-response"), ContextCompat.RECEIVER_NOT_EXPORTED
        )

        ContextCompat.registerReceiver(
            this, mFailedConnectionReceiver, IntentFilter("failed-connection"), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Also halts the list refresh loop. Nothing restarts it on resume until getChats or
     * initiateNewTip runs again.
     */
    override fun onPause() {
        super.onPause()

        // Unregister since the activity is not visible
        unregisterReceiver(mMessageReceiver)
        unregisterReceiver(mTipResponseReceiver)
        unregisterReceiver(mFailedConnectionReceiver)

        try{
            mHandler.removeCallbacks(mRunnable)
        }catch (e: Exception){
            Timber.e("Error when stopping chat timestamps handler: $e")
        }
    }

    /**
     * Requires a non-null sessionId. Fetched items are appended, not replacing, which is why
     * onNewIntent clears the list first. A null or empty result changes nothing and schedules no
     * refresh.
     */
    private fun getChats(){
        GlobalScope.launch(Dispatchers.Main) {
            val list = ApiResultHandler().safeApiCall(
                {apiService.getChatRoomAsync(GetChatRoomParams(sessionId!!)).await()},
                "Error getting chat room"
            )

            if(!list.isNullOrEmpty()){
                for(item in list){
                    chats.add(item)
                }

                viewAdapter.notifyDataSetChanged()

                try{
                    // Cancels any earlier loop so only one runs. On the very first call the
                    // handler is uninitialized, so the catch creates it on the main thread's
                    // looper.
                    mHandler.removeCallbacks(mRunnable)
                }catch (e: Exception){
                    mHandler = Handler()
                }

                // periodically refreshes the chat timestamps until the screen is destroyed
                mRunnable = Runnable {
                    viewAdapter.notifyDataSetChanged()
                    // The first refresh runs after 1.5 s and then every 10 s, stopping once the
                    // activity is destroyed.
                    if (!isDestroyed) mHandler.postDelayed(mRunnable, 10000)
                }
                mHandler.postDelayed(mRunnable, 1500)

                delay(1000L)
                // The list is non-empty here, so the last index is at least 0. The 1 s delay gives
                // the layout time to bind the new rows.
                recyclerView.smoothScrollToPosition(chats.count() - 1)
            }
        }
    }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            // We've bound to ChatService, cast the IBinder and get the ChatService instance
            val binder = service as ChatService.LocalBinder
            mService = binder.getServerInstance()
            mBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    /**
     * Called from onCreate, the tip-response receiver and onNewIntent. Starting as well as binding
     * keeps the service running after onStop unbinds, until stopService runs in onNewIntent or
     * onDestroy.
     */
    internal fun initializeChatRoom(){
        Intent(this, ChatService::class.java).also { intent ->
            intent.putExtra("sessionId", sessionId)
            startService(intent)
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Hands the first message to TipService with fixed values for anonymity, category id and
     * attachments. The session id for the conversation is expected back later as a tip-response
     * broadcast.
     */
    private fun initiateNewTip(chat : Chat){
        storedChat = chat
        locationWarning.visibility = View.GONE

        // The category label follows chatType, and an unknown type falls back to a literal English
        // label.
        val categoryName = when (chatType){

            "nonEmergency" -> getString(R.string.non_emergency_chat)
            "emergency" -> getString(R.string.emergency_chat)
            else -> "Quick Tip via Chat"
        }
        Intent(this, TipService::class.java).also { intent ->
            intent.putExtra("message", chat.message)
            intent.putExtra("anonymous", false)
            intent.putExtra("categoryName", categoryName)
            intent.putExtra("categoryId", 0)
            intent.putExtra("attachmentIds", "")
            startService(intent)
        }

        try{
            mHandler.removeCallbacks(mRunnable)
        }catch (e: Exception){
            mHandler = Handler()
        }
        // Same schedule as in getChats: first refresh after 1.5 s, then every 10 s.
        mRunnable = Runnable {
            viewAdapter.notifyDataSetChanged()
            mHandler.postDelayed(mRunnable, 10000)
        }
        mHandler.postDelayed(mRunnable, 1500)
    }

    /**
     * Unbinding does not stop the started service. Sending through mService is blocked until the
     * screen binds again.
     */
    override fun onStop() {
        super.onStop()
        if(mBound) {
            unbindService(connection)
            mBound = false
        }
        try{
            mHandler.removeCallbacks(mRunnable)
        }catch (e: Exception){
            Timber.d("Error when stopping chat timestamps handler: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("destroying chat activity")
        // This ends the service started in initializeChatRoom.
        stopService(Intent(this, ChatService::class.java))
    }
}
