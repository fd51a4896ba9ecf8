/*
 * Puts one notification's title, date and message, taken from the fragment arguments, into
 * fragment_notification_overlay under a header in the institution color. When the safety-polling
 * flag is set, showPollStatus makes two API calls in turn: whether the poll is still active, then
 * the user's result looked up by email. Each of the two texts becomes visible only when its own
 * call yields a value, so a failed call just leaves that line hidden. onAttach supplies the color
 * and the listener before onCreateView, and close goes through that listener.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.melrorel.campusshield.R
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Full-screen overlay showing one notification. A safety poll also shows whether the poll is still
 * active and the user's status in it. The host activity must implement OnFragmentInteractionListener.
 */
class NotificationOverlayFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    private val apiService: MelroRelApiService = MelroRelApiService.melroRelApi
    private var primaryColor = APP_COLOR_PRIMARY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notification_overlay, container, false)
        // requireArguments throws when the fragment has no arguments, so instances must come from
        // newInstance.
        val args = requireArguments()
        view.findViewById<ConstraintLayout>(R.id.headerNotificationOverlay).setBackgroundColor(Color.parseColor(primaryColor))
        // An absent key reads as null, which leaves that text view empty.
        view.findViewById<TextView>(R.id.notificationOverlayTitle).text = args.getString(TITLE_ARG)
        view.findViewById<TextView>(R.id.notificationOverlayDate).text = args.getString(DATE_ARG)
        view.findViewById<TextView>(R.id.notificationOverlayMessage).text = args.getString(MESSAGE_ARG)
        view.findViewById<TextView>(R.id.closeNotificationOverlay).setOnClickListener {
            listener?.closeOverlay()
        }

        // getBoolean defaults to false, so without the flag no poll lookups are made.
        if (args.getBoolean(SAFETY_POLLING_ARG)) {
            // The id is the notification's own, passed to both poll calls.
            showPollStatus(view, args.getInt(NOTIFICATION_ID_ARG))
        }
        return view
    }

    private fun showPollStatus(view: View, sendNoteId: Int) {
        // Institution id and email come from the shared preferences; when unset, 0 and an empty
        // string go to the API unchanged.
        val sharedPref = view.context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val institutionId = sharedPref.getInt(getString(R.string.institution_id), 0)
        val email = sharedPref.getString(getString(R.string.email), "") ?: ""
        // Both views are looked up before the launch so the coroutine only sets their text and
        // visibility.
        val pollActiveText = view.findViewById<TextView>(R.id.pollActiveText)
        val pollStatusText = view.findViewById<TextView>(R.id.pollStatusText)

        // Main dispatcher, because the results are written straight into views.
        GlobalScope.launch(Dispatchers.Main) {
            val isPollActive = ApiResultHandler().safeApiCall(
                call = { apiService.isPollActiveAsync(institutionId, sendNoteId).await() },
                errorMessage = "Error checking the safety poll"
            )
            if (isPollActive != null) {
                // isActive picks between the poll_active and poll_closed strings.
                pollActiveText.text = view.context.getString(if (isPollActive.isActive) R.string.poll_active else R.string.poll_closed)
                pollActiveText.visibility = View.VISIBLE
            }

            // Runs only after the first call has finished, whatever its result was.
            val pollingStatus = ApiResultHandler().safeApiCall(
                call = { apiService.getPollingResultAsync(sendNoteId, email).await() },
                errorMessage = "Error getting the safety poll status"
            )
            if (pollingStatus != null) {
                // poll_status is a format string, and the status is its one argument.
                pollStatusText.text = view.context.getString(R.string.poll_status, pollingStatus.status)
                pollStatusText.visibility = View.VISIBLE
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        primaryColor = AppColors(context).appColorPrimary
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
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

    companion object {
        /**
         * Keys shared by newInstance and onCreateView; a change must be made in both uses.
         */
        private const val NOTIFICATION_ID_ARG = "notificationId"
        private const val TITLE_ARG = "title"
        private const val MESSAGE_ARG = "message"
        private const val DATE_ARG = "date"
        private const val SAFETY_POLLING_ARG = "safetyPolling"

        /**
         * type and categoryId are accepted as the callers pass them; the overlay shows neither.
         */
        @JvmStatic
        fun newInstance(notificationId: Int, title: String, message: String, date: String, type: String, categoryId: Int, safetyPolling: Boolean) =
            NotificationOverlayFragment().apply {
                // Only these five values are stored; type and categoryId are dropped here.
                arguments = Bundle().apply {
                    putInt(NOTIFICATION_ID_ARG, notificationId)
                    putString(TITLE_ARG, title)
                    putString(MESSAGE_ARG, message)
                    putString(DATE_ARG, date)
                    putBoolean(SAFETY_POLLING_ARG, safetyPolling)
                }
            }
    }
}
