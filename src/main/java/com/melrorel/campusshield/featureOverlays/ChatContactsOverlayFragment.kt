/*
 * Shows an overlay with up to two tiles for starting a new chat, one emergency and one
 * non-emergency, each shown only when its context flag is true. Colors come from AppColors in
 * onAttach, before the views are built in onCreateView. Tapping a tile starts ChatRoomActivity
 * with new-chat extras and then asks the host to close the overlay. The host must implement
 * OnFragmentInteractionListener, or attaching throws.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.emergencyChatEnabled
import com.melrorel.shared.helpers.nonEmergencyChatEnabled

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ChatContactsOverlayFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so the safe calls below do nothing while the
     * fragment is detached.
     */
    private var listener: OnFragmentInteractionListener? = null

    private var param1: String? = null
    private var param2: String? = null
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are null when the fragment is built without newInstance, and then both params
        // stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_chat_contact_overlay, container, false)
        // Color.parseColor throws IllegalArgumentException if the stored color string can't be
        // parsed.
        view.findViewById<Button>(R.id.buttonCloseView).setTextColor(Color.parseColor(primaryColor))
        view.findViewById<Button>(R.id.buttonCloseView).setOnClickListener {
            listener?.closeOverlay()
        }

        // Shared rounded background for both chat option tiles
        val contactButtonBackground =
            GradientDrawable().apply {
                // One drawable instance becomes the background of both tiles, so any change to it
                // shows on both.
                cornerRadius = 10f
                setColor(Color.parseColor(primaryColor))
            }
        // Only a true result shows the tile, so a null or false result hides it.
        view.findViewById<ConstraintLayout>(R.id.emergencyServices).visibility =
            if(context.emergencyChatEnabled() == true){
                View.VISIBLE
            } else{
                View.GONE
            }
        // The same rule, written the other way round: anything but true hides the tile.
        view.findViewById<ConstraintLayout>(R.id.nonEmergencyServices).visibility =
            if(context.nonEmergencyChatEnabled() != true){
                View.GONE
            } else{
                View.VISIBLE
            }
        view.findViewById<ConstraintLayout>(R.id.emergencyServices).background =
            contactButtonBackground
        view.findViewById<ConstraintLayout>(R.id.nonEmergencyServices).background =
            contactButtonBackground
        view.findViewById<ConstraintLayout>(R.id.emergencyServices).setOnClickListener {
            // The chatType extra is the only difference between the two tiles, here "emergency"
            // and below "nonEmergency".
            val intent = Intent(it.context, ChatRoomActivity::class.java)
            intent.putExtra("isNewChat", true)
            intent.putExtra("chatType", "emergency")
            it.context.startActivity(intent)
            // Runs after startActivity, so the overlay is closed only once the chat screen has
            // been requested.
            listener?.closeOverlay()
        }
        view.findViewById<ConstraintLayout>(R.id.nonEmergencyServices).setOnClickListener{
            val intent = Intent(it.context, ChatRoomActivity::class.java)
            intent.putExtra("isNewChat", true)
            intent.putExtra("chatType", "nonEmergency")
            it.context.startActivity(intent)
            listener?.closeOverlay()
        }
        return view
    }

    /**
     * Runs before onCreateView, so these colors are the ones the views get; the defaults above
     * apply only until then.
     */
    override fun onAttach(context: Context) {
        // Read before super.onAttach, so the colors are already set when onCreateView runs.
        val colors = AppColors(context)
        primaryColor = colors.appColorPrimary
        emergencyColor = colors.appColorEmergency
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Fails fast at attach time instead of letting taps close nothing.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Implemented by the host to remove this overlay.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    companion object {
        /**
         * Lets Java callers call newInstance on the class itself, without Companion.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ChatContactsOverlayFragment().apply {
                // Stored as arguments so the values come back in onCreate when the fragment is
                // recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
