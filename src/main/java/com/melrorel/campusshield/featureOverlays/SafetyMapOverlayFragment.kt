/*
 * Fetches the institution's safety-map pins and lists each in the shared info overlay with its
 * name and coordinates. It follows the bus overlay's pattern: onAttach sets the color and host
 * listener first, onCreateView builds the header and list, and a main-thread coroutine appends the
 * rows once the request returns. The rows have no click action.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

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
 * Full-screen overlay listing the institution's safety-map pins with their coordinates. The host
 * activity must implement OnFragmentInteractionListener.
 */
class SafetyMapOverlayFragment : Fragment() {
    /**
     * Held only between onAttach and onDetach; close calls it with ?., so it is skipped once
     * detached.
     */
    private var listener: OnFragmentInteractionListener? = null
    private val apiService: MelroRelApiService = MelroRelApiService.melroRelApi
    /**
     * Replaced in onAttach by the institution color before the header is drawn.
     */
    private var primaryColor = APP_COLOR_PRIMARY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to an empty header label when no argument was given.
        val featureLabel = arguments?.getString(FEATURE_LABEL_ARG) ?: ""
        val view = inflateInfoOverlay(inflater, container, featureLabel, primaryColor) { listener?.closeOverlay() }
        val list = view.findViewById<LinearLayout>(R.id.infoOverlayList)

        GlobalScope.launch(Dispatchers.Main) {
            // On a null result the coroutine returns, and the list stays empty under the header.
            val pins = ApiResultHandler().safeApiCall(
                call = { apiService.getSafetyMapPinsAsync().await() },
                errorMessage = "Error getting safety map pins"
            ) ?: return@launch
            for (pin in pins) {
                // Coordinates are printed through string templates, so a pin at 40.1 and -75.2
                // reads "40.1, -75.2"; no onClick is passed, so the row only shows.
                addInfoRow(list, R.string.fa_map_pin, pin.name, "${pin.latitude}, ${pin.longitude}")
            }
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        primaryColor = AppColors(context).appColorPrimary
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // A host that does not implement the listener fails at attach instead of leaving close
            // without effect.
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
        private const val FEATURE_LABEL_ARG = "featureLabel"

        @JvmStatic
        fun newInstance(featureLabel: String) =
            SafetyMapOverlayFragment().apply {
                // The label travels in the arguments so a recreated fragment still has it.
                arguments = Bundle().apply {
                    putString(FEATURE_LABEL_ARG, featureLabel)
                }
            }
    }
}
