/*
 * Extension properties on Activity that resolve the chat room layout's views by id. Each access
 * runs findViewById again, so nothing is cached. They should only be read after the activity's
 * content view contains these ids.
 */
package kotlinx.android.synthetic.main.activity_chat_room

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R

/**
 * The views of activity_chat_room that ChatRoomActivity reads, looked up by id.
 */
val Activity.titleChatRoom: TextView get() = findViewById(R.id.titleChatRoom)
/**
 * Typed as plain View, so callers get only general View members such as visibility.
 */
val Activity.locationWarning: View get() = findViewById(R.id.locationWarning)
val Activity.chatHeader: View get() = findViewById(R.id.chatHeader)
val Activity.chatRecycler: RecyclerView get() = findViewById(R.id.chatRecycler)
val Activity.buttonLeaveChat: Button get() = findViewById(R.id.buttonLeaveChat)
val Activity.chatMessage: EditText get() = findViewById(R.id.chatMessage)
val Activity.buttonSendChat: Button get() = findViewById(R.id.buttonSendChat)
