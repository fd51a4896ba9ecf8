/*
 * Shows the signed-in user's name, phone and email from the shared preferences first, then from
 * the server once it replies. When a reply comes, the values are written to the preferences before
 * the views are redrawn, so the next opening starts from them. A null reply leaves the stored
 * values on screen.
 */
package com.melrorel.campusshield.main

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
import com.melrorel.shared.helpers.getOffsetGrey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The profile tab: the signed-in user's name, phone and email from the preferences, stored again
 * and redrawn when the server returns the updated user.
 */
class ProfileFragment : Fragment() {
    private val apiService: MelroRelApiService = MelroRelApiService.melroRelApi
    /**
     * Replaced in onAttach, which runs before onCreateView uses it for the background.
     */
    private var primaryColor = APP_COLOR_PRIMARY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        view.findViewById<ConstraintLayout>(R.id.profileBackground).setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)))
        val sharedPref = view.context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // Missing preferences show as empty strings until the server replies.
        showUser(view, sharedPref.getString(getString(R.string.full_name), ""), sharedPref.getString(getString(R.string.phone), ""), sharedPref.getString(getString(R.string.email), ""))

        GlobalScope.launch(Dispatchers.Main) {
            val user = ApiResultHandler().safeApiCall(
                call = { apiService.getUpdatedUserBySessionAsync().await() },
                errorMessage = "Error getting the updated user"
            )
            // A null user leaves both the preferences and the screen unchanged.
            if (user != null) {
                with(sharedPref.edit()) {
                    // The keys are looked up through view.context rather than through the
                    // fragment's getString.
                    putString(view.context.getString(R.string.full_name), user.fullName)
                    putString(view.context.getString(R.string.phone), user.phone)
                    putString(view.context.getString(R.string.email), user.email)
                    // apply writes in the background; showUser below does not wait for it.
                    apply()
                }
                showUser(view, user.fullName, user.phone, user.email)
            }
        }
        return view
    }

    /**
     * Accepts nulls because both the preference values and the user's fields may be null; a
     * TextView shows null text as empty.
     */
    private fun showUser(view: View, name: String?, phone: String?, email: String?) {
        view.findViewById<TextView>(R.id.profileName).text = name
        view.findViewById<TextView>(R.id.profilePhone).text = phone
        view.findViewById<TextView>(R.id.profileEmail).text = email
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        primaryColor = AppColors(context).appColorPrimary
    }

    /**
     * Declared, like every overlay's, by the activities that host this fragment.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }
}
