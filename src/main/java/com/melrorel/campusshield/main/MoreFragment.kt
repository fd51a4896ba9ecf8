/*
 * Builds the "More" screen: a background tinted from the primary colour, a row that shares an app
 * invitation, a Bluetooth row that opens BpbMain, and a version label. onAttach loads the app's
 * colours before onCreateView uses them. onCreateView reads the institution settings saved in
 * shared preferences to decide whether the Bluetooth row is shown. newInstance stores two string
 * arguments that onCreate reads back.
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

import com.melrorel.campusshield.APP_NAME
import com.melrorel.campusshield.APP_STORE_URL
import com.melrorel.campusshield.PLAY_STORE_URL
import com.melrorel.campusshield.R
import com.melrorel.campusshield.bluetooth.BpbMain
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.getOffsetGrey

/**
 * A simple [Fragment] subclass.
 * Use the [MoreFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MoreFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * onAttach runs before onCreateView, so the background below uses the app's primary color, not
     * this default.
     */
    private var primaryColor = APP_COLOR_PRIMARY // default color - will be overridden by onAttach
    private var emergencyColor = APP_COLOR_EMERGENCY
    /**
     * Reads back the keys that newInstance stores; with no arguments, both stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_more, container, false)
        // If the context is gone, preferences is null and null is passed to
        // deserializeInstitutionSettings; a missing key passes an empty string instead.
        val preferences = context?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val institutionSettings = Store().deserializeInstitutionSettings(preferences?.getString(getString(R.string.institution_settings), ""))
        // When the emergency slider is disabled, the Bluetooth row is hidden with GONE. Its click
        // listener below is still attached but cannot be reached.
        if (!institutionSettings.emergencySliderEnabled) {
            v.findViewById<ConstraintLayout>(R.id.manageBluetooth).visibility = View.GONE
        }
        // Color.parseColor throws on a string it cannot parse, so primaryColor must hold a valid
        // colour string by this point.
        v.findViewById<ConstraintLayout>(R.id.moreBackground)
            .setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)))
        v.findViewById<ConstraintLayout>(R.id.manageContacts)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Despite its id, this row shares an invitation: a send intent with a subject
                    // and a four-line body made of two intro lines and the two store links.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "*/*"
                    intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        getString(R.string.more_share_title, APP_NAME)
                    )
                    intent.putExtra(
                        Intent.EXTRA_TEXT, (getString(
                            R.string.more_share_body_pt1,
                            APP_NAME
                        ) + "\n" +
                                getString(R.string.more_share_body_pt2) + "\n" +
                                getString(
                                    R.string.more_share_body_play_store,
                                    PLAY_STORE_URL
                                ) + "\n" +
                                getString(R.string.more_share_body_app_store, APP_STORE_URL))
                    )
                    startActivity(intent)
                }
            })
        // Opens BpbMain; this can only be reached while the row is visible.
        v.findViewById<ConstraintLayout>(R.id.manageBluetooth)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(context, BpbMain::class.java)
                    startActivity(intent)
                }
            })

        // The version label is built by formatting the version string resource with a literal
        // version argument.
        val version = getString(R.string.version, "4.0.26")
        v.findViewById<TextView>(R.id.versionTextView).text = version

        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * The fragment framework keeps arguments set here across recreation, which is why onCreate
     * reads them from arguments rather than from constructor fields.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String): MoreFragment {
            val fragment = MoreFragment()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }
}
