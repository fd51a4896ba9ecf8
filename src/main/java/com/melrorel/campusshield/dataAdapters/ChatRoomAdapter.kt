/*
 * Binds chats to rows inflated from a sent or a received layout chosen by view type. The user's
 * own bubbles are coloured with primaryColor, and each message's creation time is shown as a span
 * relative to now.
 */
package com.melrorel.campusshield.dataAdapters

import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.shared.models.Chat

import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset

import timber.log.Timber

/**
 * Row type 0 is the user's own message ("appuser"), row type 1 a message from the other side.
 * Times show relative to now, so a rebind refreshes them.
 */
class ChatRoomAdapter(private val chats: List<Chat>, private val primaryColor: String) :
    RecyclerView.Adapter<ChatRoomAdapter.MyViewHolder>() {

    class MyViewHolder(val linearLayout: LinearLayout) : RecyclerView.ViewHolder(linearLayout)

    /**
     * Any userType other than appuser counts as a received message.
     */
    override fun getItemViewType(position: Int) = if (chats[position].userType == "appuser") 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layout = if (viewType == 0) R.layout.cell_chat_sent else R.layout.cell_chat_received
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false) as LinearLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val chat = chats[position]
        val message = holder.linearLayout.findViewById<TextView>(R.id.chatText)
        message.text = chat.message
        // Only sent bubbles get this colour. Sent and received rows have separate view types, so a
        // recycled received row never carries it.
        if (getItemViewType(position) == 0) message.setBackgroundColor(Color.parseColor(primaryColor))

        // An unreadable time leaves the label empty rather than keeping a recycled row's old text.
        var time = ""
        try {
            // The server gives UTC times without an offset.
            val millis = LocalDateTime.parse(chat.created).atZone(ZoneOffset.UTC).toInstant().toEpochMilli()
            time = DateUtils.getRelativeTimeSpanString(millis).toString()
        } catch (e: Exception) {
            Timber.e("Could not read chat time ${chat.created}")
        }
        holder.linearLayout.findViewById<TextView>(R.id.chatTime).text = time
    }

    override fun getItemCount() = chats.size
}
