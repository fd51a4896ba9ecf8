/*
 * Fetches the bus routes from the API and lists them in the shared info overlay, one tappable row
 * per route that opens BusTrackerStopsActivity for that route. onAttach runs before onCreateView,
 * so the institution color and the host listener are both in place before the header is colored
 * and the close button is wired. The route request runs in a main-thread coroutine after the view
 * is returned, and rows are appended as results arrive. The two top-level helpers build the
 * header-and-list screen and its rows, and the health and safety-map overlays use them too.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.BusTrackerStopsActivity
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Full-screen overlay listing the bus routes; a route opens its stops in BusTrackerStopsActivity.
 * The host activity must implement OnFragmentInteractionListener.
 */
class BusTrackerOverlayFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach; the close button calls through it with ?., so a
     * click after detach does nothing.
     */
    private var listener: OnFragmentInteractionListener? = null
    private val apiService: MelroRelApiService = MelroRelApiService.melroRelApi
    /**
     * Only a default: onAttach replaces it with the institution color before onCreateView reads
     * it.
     */
    private var primaryColor = APP_COLOR_PRIMARY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no arguments or no label key, the header shows an empty label rather than failing.
        val featureLabel = arguments?.getString(FEATURE_LABEL_ARG) ?: ""
        val view = inflateInfoOverlay(inflater, container, featureLabel, primaryColor) { listener?.closeOverlay() }
        val list = view.findViewById<LinearLayout>(R.id.infoOverlayList)

        // Dispatchers.Main lets the coroutine touch views directly, while await suspends without
        // blocking the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            // A null result ends the coroutine, so the screen keeps its header and close button
            // with an empty list.
            val routes = ApiResultHandler().safeApiCall(
                call = { apiService.getBusRoutesAsync().await() },
                errorMessage = "Error getting bus tracker routes"
            ) ?: return@launch
            for (route in routes) {
                // Each click lambda captures its own route, and the null detail leaves the row's
                // second line empty.
                addInfoRow(list, R.string.fa_bus, route.name, null) {
                    val intent = Intent(it.context, BusTrackerStopsActivity::class.java)
                    // These extras are all the stops screen gets from here, so renaming a key
                    // changes what it receives.
                    intent.putExtra("routeId", route.id)
                    intent.putExtra("featureLabel", featureLabel)
                    it.context.startActivity(intent)
                }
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
            // Failing at attach makes a host that cannot close the overlay show up at once, not as
            // a dead close button.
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
            BusTrackerOverlayFragment().apply {
                // Arguments survive fragment recreation, which constructor parameters would not.
                arguments = Bundle().apply {
                    putString(FEATURE_LABEL_ARG, featureLabel)
                }
            }
    }
}

/**
 * Inflates fragment_info_overlay, the header-and-list screen the bus, map and health overlays share.
 */
internal fun inflateInfoOverlay(inflater: LayoutInflater, container: ViewGroup?, label: String, primaryColor: String, close: () -> Unit): View {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    val view = inflater.inflate(R.layout.fragment_info_overlay, container, false)
    // parseColor throws on a string it cannot read, so primaryColor must be a form such as
    // "#RRGGBB".
    view.findViewById<LinearLayout>(R.id.infoOverlayHeader).setBackgroundColor(Color.parseColor(primaryColor))
    view.findViewById<TextView>(R.id.infoOverlayLabel).text = label
    view.findViewById<TextView>(R.id.closeInfoOverlay).setOnClickListener { close() }
    return view
}

/**
 * Appends one cell_with_icon row to an overlay list; without onClick the row only shows.
 */
internal fun addInfoRow(list: LinearLayout, icon: Int, label: String?, detail: String?, onClick: ((View) -> Unit)? = null) {
    // The list is passed as the parent only so the row gets LinearLayout params; addView then
    // appends it, and rows appear in call order.
    val row = LayoutInflater.from(list.context).inflate(R.layout.cell_with_icon, list, false)
    // The icon is a string resource id, set as the icon cell's text.
    row.findViewById<TextView>(R.id.cellIcon).setText(icon)
    row.findViewById<TextView>(R.id.cellLabel).text = label
    row.findViewById<TextView>(R.id.addressLabel).text = detail
    // A row without onClick gets no listener at all.
    onClick?.let { row.setOnClickListener(it) }
    list.addView(row)
}
