/*
 * Shows the user's chat sessions fetched from the server, plus buttons for a new emergency or
 * non-emergency chat. All of them open ChatRoomActivity through openChat. onAttach reads the
 * primary color and requires the host to implement OnFragmentInteractionListener, which openChat
 * uses to close the overlay after launching a chat. onCreateView draws the buttons and starts
 * getChats, which fills the list asynchronously once the server replies.
 */
package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.emergencyChatEnabled
import com.melrorel.shared.helpers.getOffsetGrey
import com.melrorel.shared.helpers.nonEmergencyChatEnabled

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The chat page: the user's chats, newest state from the server on each view, and the new chat
 * buttons the institution allows.
 */
class ChatFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so closeOverlay is skipped while the fragment is
     * detached.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * A default until onAttach replaces it with the institution's color. onAttach runs before
     * onCreateView, so the views are drawn with the replaced value.
     */
    private var primaryColor = APP_COLOR_PRIMARY

    val apiService = MelroRelApiService.melroRelApi

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_chat, container, false)
        v.findViewById<LinearLayout>(R.id.chatBackground).setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)))

        // Same rule as the chat overlay: only a setting that is explicitly on shows its button.
        val emergencyChat = v.findViewById<Button>(R.id.newEmergencyChat)
        // The helper's result is compared with true, so both null and false hide the button.
        emergencyChat.visibility = if (context.emergencyChatEnabled() == true) View.VISIBLE else View.GONE
        emergencyChat.setBackgroundColor(Color.parseColor(primaryColor))
        emergencyChat.setOnClickListener { openChat(null, "emergency") }

        val nonEmergencyChat = v.findViewById<Button>(R.id.newNonEmergencyChat)
        nonEmergencyChat.visibility = if (context.nonEmergencyChatEnabled() == true) View.VISIBLE else View.GONE
        nonEmergencyChat.setBackgroundColor(Color.parseColor(primaryColor))
        nonEmergencyChat.setOnClickListener { openChat(null, "nonEmergency") }

        getChats(v.findViewById(R.id.chatList))
        return v
    }

    /**
     * A null sessionId opens a new chat, which gets its session from its first message.
     */
    private fun openChat(sessionId: String?, chatType: String?) {
        val intent = Intent(context, ChatRoomActivity::class.java)
        // isNewChat is derived from sessionId, so the two extras never disagree.
        intent.putExtra("isNewChat", sessionId == null)
        intent.putExtra("sessionId", sessionId)
        intent.putExtra("chatType", chatType)
        startActivity(intent)
        // Called after startActivity, so the chat screen has already been requested when the
        // overlay closes.
        listener?.closeOverlay()
    }

    /**
     * One row per chat session, showing its type and latest message. The rows use the list's own
     * context, so a reply that arrives after this page has closed still finds one.
     */
    private fun getChats(chatList: LinearLayout) {
        GlobalScope.launch(Dispatchers.Main) {
            // A null result returns early and leaves the list as inflated, with no rows.
            val chats = ApiResultHandler().safeApiCall(
                call = { apiService.getUniqueChatsAsync().await() },
                errorMessage = "Error getting chats"
            ) ?: return@launch

            for (chat in chats) {
                val row = LayoutInflater.from(chatList.context).inflate(R.layout.cell_with_icon, chatList, false)
                row.findViewById<TextView>(R.id.cellLabel).text = chatList.context.getString(
                    if (chat.chatType == "emergency") R.string.emergency_services else R.string.non_emergency_tips)
                row.findViewById<TextView>(R.id.addressLabel).text = chat.message
                val icon = row.findViewById<TextView>(R.id.cellIcon)
                icon.text = chatList.context.getString(R.string.fa_comments)
                icon.setTextColor(Color.parseColor(primaryColor))
                // Passing the session id makes openChat send isNewChat as false and reopen that
                // session.
                row.setOnClickListener { openChat(chat.sessionId, chat.chatType) }
                chatList.addView(row)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        primaryColor = AppColors(context).appColorPrimary
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Fails when the fragment is attached rather than later, when a chat is first opened.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }
}
