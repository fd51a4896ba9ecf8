/*
 * Shows the user's safety contacts in a checkable list and starts timer setup with the contacts
 * they ticked. onAttach loads the app colors and the host listener before onCreate builds the
 * adapter, so both the adapter and the views use those colors. onCreate starts the first contact
 * fetch, and onResume repeats it only after a fetch has finished. The fetch and the adapter share
 * the safetyContacts list: the fetch clears it, refills it on the main thread and then notifies
 * the adapter. onCreateView styles the screen, embeds the panic slider when institution settings
 * allow it and wires the buttons.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.features.TimerSetupActivity
import com.melrorel.campusshield.registration.SafetyContactsActivity
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.dpToPixels
import com.melrorel.shared.helpers.isPermissionGranted
import com.melrorel.shared.helpers.lightenColorBy
import com.melrorel.shared.models.InstitutionSettings
import com.melrorel.shared.models.SafetyContact

import kotlinx.android.synthetic.main.fragment_safety_timer_overlay.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SafetyTimerOverlayFragment : Fragment() {


    /**
     * Set in onAttach and cleared in onDetach, so tapping close while detached does nothing.
     */
    private var listener: OnFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Wraps the same safetyContacts instance that getSafetyContacts mutates, so fetched contacts
     * appear once notifyDataSetChanged runs.
     */
    lateinit var viewAdapter: RecyclerView.Adapter<*>

    private var timerTitle: String = "Safety Timer"

    /**
     * Becomes true only when a fetch completes, whether or not it returned contacts. Until then
     * onResume skips refetching, so the first resume after onCreate does not start a second fetch
     * alongside the first.
     */
    var hasInflated = false
    val apiService = MelroRelApiService.melroRelApi

    /**
     * These defaults are replaced in onAttach. Every color is later passed to Color.parseColor, so
     * each value must be a string that call accepts.
     */
    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY
    var safetyContacts = mutableListOf<SafetyContact>()




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get args passed in factory newInstance()
        arguments?.let {
            // Keeps the default title when the argument is absent or null.
            timerTitle = it.getString("timerTitle") ?: timerTitle
        }

        viewManager = LinearLayoutManager(context)
        // Built before any view exists; onCreateView attaches it to the RecyclerView.
        viewAdapter = SafetyTimerOverlayAdapter(safetyContacts, primaryColor)
        getSafetyContacts()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_safety_timer_overlay, container, false)
        recyclerView = view.safetyTimerOverlayRecycler.apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }

        view.headerMapOverlay.setBackgroundColor(Color.parseColor(primaryColor))
        view.closeSafetyTimerOverlay.setTextColor(Color.parseColor(primaryColor))
        view.timerLabel.text = timerTitle
        view.safetyTimerDescription.setTextColor(Color.parseColor(primaryColor))
        view.safetyTimerDescription.text = getString(R.string.feature_description_safety_timer)

        // The emergency slider's visibility depends on institution settings stored as a string in
        // shared preferences.
        val sharedPref = context?.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val settings: InstitutionSettings = Store().deserializeInstitutionSettings(
                sharedPref?.getString(getString(R.string.institution_settings), "")
        )
        if (settings.emergencySliderEnabled) {
            view.emergencySlider.visibility = View.VISIBLE

            // Added through childFragmentManager, so the slider is nested inside this fragment.
            val panicFragment: Fragment = PanicSliderFragment.newInstance(false, emergencyColor, primaryColor, settings.emergencyButtonsEnabled, false)
            val ft = childFragmentManager.beginTransaction()

            ft.replace(com.campus_shield.R.id.emergencySlider,
                    panicFragment)
            ft.commit()

            view.closeSafetyTimerOverlay.setTextColor(Color.parseColor(primaryColor))

            // The header is pushed down 8dp while the slider is shown and has no top margin
            // otherwise.
            var param: ConstraintLayout.LayoutParams = view.headerMapOverlay.layoutParams as ConstraintLayout.LayoutParams
            param.topMargin = dpToPixels(context, 8F)
            view.headerMapOverlay.layoutParams = param
        } else {
            view.emergencySlider.visibility = View.GONE
            view.closeSafetyTimerOverlay.setTextColor(Color.WHITE)

            var param: ConstraintLayout.LayoutParams = view.headerMapOverlay.layoutParams as ConstraintLayout.LayoutParams
            param.topMargin = dpToPixels(context, 0F)
            view.headerMapOverlay.layoutParams = param
        }

        view.buttonToSafetyTimer.setBackgroundColor(Color.parseColor(primaryColor))
        view.buttonToSafetyTimer.setTextColor(Color.WHITE)



        view.addContacts.setOnClickListener {
            val intent = Intent(context, SafetyContactsActivity::class.java)
            startActivity(intent)
        }


        view.buttonToSafetyTimer.setOnClickListener {
            // Collects only contacts that are checked and have a non-null id. For example, checked
            // ids 4 and 9 become the extra "4,9".
            val contactIds = mutableListOf<Int>()
            for (contact in safetyContacts) {
                if (contact.hasBeenChecked && contact.id != null) {
                    contactIds.add(contact.id)
                }
            }

            // With no eligible contact selected the tap is ignored and no activity starts.
            if (contactIds.size == 0) {
                return@setOnClickListener
            }

            val contactIdsString = contactIds.joinToString(",")


            val intent = Intent(context, TimerSetupActivity::class.java)
            intent.putExtra("contactIds", contactIdsString)
            intent.putExtra("timerTitle", timerTitle)
            startActivity(intent)
        }
        view.closeSafetyTimerOverlay.setOnClickListener {
            listener?.closeOverlay()
        }


        view.locationWarning.setBackgroundColor(Color.parseColor(primaryColor).lightenColorBy(85F))
        view.locationWarningIcon.setTextColor(Color.parseColor(emergencyColor))

        // Checked only when the view is created: without fine location permission the timer button
        // is disabled and the warning is shown.
        if (!view.context.isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            view.buttonToSafetyTimer.isEnabled = false
            view.locationWarning.visibility = View.VISIBLE
        }
        return view
    }

    override fun onResume() {
        super.onResume()

        if (!hasInflated) {
            return
        }

        getSafetyContacts()
    }

    private fun getSafetyContacts() {
        // The clear happens immediately, but the adapter is only notified once the coroutine below
        // finishes.
        safetyContacts.clear()

        // Runs on the main dispatcher, so list changes and adapter notifications happen on the UI
        // thread while the network call is awaited.
        GlobalScope.launch(Dispatchers.Main) {
            val newSafetyContacts = ApiResultHandler().safeApiCall(
                    { apiService.getContactListAsync().await() },
                    "Error getting contacts"
            )

            // Return early when no contacts came back
            if (newSafetyContacts == null || newSafetyContacts.isEmpty()) {
                // The list was already cleared, so a null or empty result leaves the screen
                // showing no contacts.
                hasInflated = true
                viewAdapter.notifyDataSetChanged()
                return@launch
            }


            for (contact in newSafetyContacts) {
                safetyContacts.add(contact)
            }

            viewAdapter.notifyDataSetChanged()

            hasInflated = true
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val appColors: AppColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency

        // The host context must implement the interface; any other host causes attach to throw.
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

        /**
         * Invoked when the close label is tapped.
         */
        fun closeOverlay()
    }

    companion object {
        /**
         * Stores the title under the "timerTitle" key that onCreate reads back.
         */
        @JvmStatic
        fun newInstance(timerTitle: String) =
                SafetyTimerOverlayFragment().apply {
                    arguments = Bundle().apply {
                        putString("timerTitle", timerTitle)
                    }
                }
    }
}
