/*
 * Loads the stored notifications from the local Room database into a list that backs a
 * RecyclerView adapter. The load coroutine, the adapter's binding and openNote all use this one
 * notes list on the main dispatcher. A tap marks the row viewed in the database, on the in-memory
 * note and in the list, and then broadcasts "mass-note-change". Finally it broadcasts
 * "feature-click" with the notification's details and its formatted date.
 */
package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import com.melrorel.campusshield.repositories.NotificationRepository
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.getOffsetGrey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

/**
 * The notifications tab: the stored notifications, newest first. Opening one marks it viewed,
 * which the badge follows through "mass-note-change", and shows it in the overlay.
 */
class NotificationsFragment : Fragment() {
    private var primaryColor = APP_COLOR_PRIMARY
    /**
     * The adapter reads this list directly by position, so any change to it must be followed by a
     * notify call.
     */
    private val notes: MutableList<Notification> = mutableListOf()
    /**
     * Created once with the fragment and reused by every view it creates.
     */
    private val viewAdapter = NotificationAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_notifications, container, false)
        v.findViewById<ConstraintLayout>(R.id.notificationsBackground).setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)))
        v.findViewById<RecyclerView>(R.id.notificationRecycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter
        }

        // Runs on the main dispatcher because, after loading, it updates the adapter and the
        // empty-state text.
        GlobalScope.launch(Dispatchers.Main) {
            val db = AppRoomDatabase.getDatabase(v.context, this)
            val stored = NotificationRepository(db.notificationDao()).getAllNotes()
            // Cleared before adding, so the list holds exactly the stored notes even when the view
            // is created again.
            notes.clear()
            notes.addAll(stored)
            viewAdapter.notifyDataSetChanged()
            // The empty-state text is shown only when nothing was stored.
            v.findViewById<TextView>(R.id.noNotificationsText).visibility = if (notes.isEmpty()) View.VISIBLE else View.GONE
        }
        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        primaryColor = AppColors(context).appColorPrimary
    }

    /**
     * date is the string already formatted during binding, so the overlay shows the same text as
     * the row.
     */
    private fun openNote(context: Context, note: Notification, date: String) {
        GlobalScope.launch(Dispatchers.Main) {
            NotificationRepository(AppRoomDatabase.getDatabase(context, this).notificationDao()).markViewed(note.id)
            // Also set on the in-memory object, so the next bind hides the unviewed marker without
            // a reload.
            note.viewed = true
            viewAdapter.notifyDataSetChanged()
            // Sent without extras, so listeners learn only that notes changed, not which one.
            context.sendBroadcast(Intent("mass-note-change"))

            // A plain action broadcast; the notification travels only in the extras below.
            val intent = Intent("feature-click")
            intent.putExtra("feature", "notification")
            intent.putExtra("notificationId", note.notificationId)
            intent.putExtra("title", note.title)
            intent.putExtra("message", note.message)
            intent.putExtra("date", date)
            intent.putExtra("categoryId", note.categoryId)
            intent.putExtra("notificationType", note.type)
            intent.putExtra("safetyPolling", note.safetyPolling)
            context.sendBroadcast(intent)
        }
    }

    inner class NotificationAdapter : RecyclerView.Adapter<NotificationAdapter.MyViewHolder>() {
        inner class MyViewHolder(val constraintLayout: ConstraintLayout) : RecyclerView.ViewHolder(constraintLayout)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_notification, parent, false) as ConstraintLayout)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val note = notes[position]
            // The stored timestamp is in epoch milliseconds and is shown in the device's time
            // zone, using the locale's medium date-time style.
            val date = Instant.ofEpochMilli(note.timestamp).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM))
            holder.constraintLayout.findViewById<TextView>(R.id.notificationTitle).text = note.title
            holder.constraintLayout.findViewById<TextView>(R.id.notificationMessage).text = note.message
            holder.constraintLayout.findViewById<TextView>(R.id.notificationDate).text = date
            val unviewed = holder.constraintLayout.findViewById<TextView>(R.id.notificationUnviewed)
            unviewed.setTextColor(Color.parseColor(primaryColor))
            // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
            // shift between viewed and unviewed notes.
            unviewed.visibility = if (note.viewed) View.INVISIBLE else View.VISIBLE
            // The note and date captured here belong to this binding; a recycled holder gets a new
            // listener on its next bind.
            holder.constraintLayout.setOnClickListener { openNote(it.context, note, date) }
        }

        override fun getItemCount() = notes.size
    }
}
