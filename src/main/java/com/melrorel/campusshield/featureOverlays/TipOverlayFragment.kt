/*
 * Shows an overlay listing the tip categories fetched from the API, with a header tinted in the
 * app's colors and an optional emergency slider. onAttach loads the colors and the close listener,
 * and it runs before onCreate. onCreate then builds the adapter around the still empty
 * tipCategories list and starts the fetch. onCreateView places that adapter in the RecyclerView.
 * The fetch fills the same list and notifies the adapter, so categories appear whenever the
 * response arrives, before or after the view exists.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.dpToPixels
import com.melrorel.shared.models.TipCategory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val ARG_TIP_TITLE = "tipTitle"

/**
 * A simple [Fragment] subclass.
 * Use the [TipOverlayFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class TipOverlayFragment : Fragment() {
    /**
     * Default title, which a non-null ARG_TIP_TITLE argument overrides in onCreate.
     */
    private var tipTitle: String = "Submit Tip"
    private var listener: OnFragmentInteractionListener? = null
    /**
     * These fallback colors are replaced in onAttach before onCreate reads them, so the adapter
     * and header get the app's colors.
     */
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY
    private var recyclerView: RecyclerView? = null
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * getInt falls back to 0 when the key is missing, so this stays null only when there is no
     * context; 0 still passes the null check in getTipCategories.
     */
    private var institutionId: Int? = null

    /**
     * The same instance is handed to the adapter and filled in place, so it must never be
     * reassigned.
     */
    private var tipCategories = mutableListOf<TipCategory>()

    internal val apiService = MelroRelApiService.melroRelApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

            tipTitle = it.getString(ARG_TIP_TITLE) ?: tipTitle

        }

        viewManager = LinearLayoutManager(context)
        // The adapter is created here, not in onCreateView, so the fetch started just below always
        // has an adapter to notify.
        viewAdapter = TipOverlayAdapter(tipCategories, tipTitle, primaryColor)

        val sharedPref = context?.getSharedPreferences(
            context?.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        institutionId = sharedPref?.getInt(context?.getString(R.string.institution_id), 0)

        getTipCategories()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var rootView = inflater.inflate(R.layout.fragment_tip_overlay, container, false)
        rootView.findViewById<ConstraintLayout>(R.id.headerTipOverlay).setBackgroundColor(Color.parseColor(primaryColor))

        var tipLabel = rootView.findViewById<TextView>(R.id.tipLabel)
        tipLabel.text = tipTitle

        rootView.findViewById<TextView>(R.id.closeTipOverlay).setTextColor(Color.parseColor(primaryColor))

        val sharedPref = context?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val institutionSettingsJson = sharedPref?.getString(getString(R.string.institution_settings), "")
        val institutionSettings = Store().deserializeInstitutionSettings(institutionSettingsJson)

        //Allows user  to view emergency slider if allowed
        if(institutionSettings.emergencySliderEnabled){
            rootView.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.VISIBLE
            // The slider is a child fragment placed in the emergencySlider container, and commit
            // applies the change asynchronously.
            val transaction =
                childFragmentManager.beginTransaction()
            transaction.replace(
                R.id.emergencySlider,
                PanicSliderFragment.newInstance(
                    false,
                    emergencyColor,
                    primaryColor,
                    institutionSettings.emergencyButtonsEnabled,
                    false
                )
            )
            transaction.commit()

            rootView.findViewById<TextView>(R.id.closeTipOverlay).setTextColor(Color.parseColor(primaryColor))
            val params: ConstraintLayout.LayoutParams =  rootView.findViewById<ConstraintLayout>(R.id.headerTipOverlay).layoutParams as ConstraintLayout.LayoutParams
            // The header gets an 8dp top margin while the slider is shown and none otherwise.
            params.topMargin = dpToPixels(context, 8F)
            // The params are assigned back so the view requests a new layout, which changing the
            // object alone would not do.
            rootView.findViewById<ConstraintLayout>(R.id.headerTipOverlay).layoutParams = params


        } else {
            rootView.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.GONE
            // With no slider, the close label turns white, while the slider branch keeps it in the
            // primary color.
            rootView.findViewById<TextView>(R.id.closeTipOverlay).setTextColor(Color.WHITE)
            val params: ConstraintLayout.LayoutParams =  rootView.findViewById<ConstraintLayout>(R.id.headerTipOverlay).layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = dpToPixels(context, 0F)
            rootView.findViewById<ConstraintLayout>(R.id.headerTipOverlay).layoutParams = params

        }

        rootView.findViewById<TextView>(R.id.submitTipDescription).setTextColor(Color.parseColor(primaryColor))

        recyclerView = rootView.findViewById<RecyclerView>(R.id.tipOverlayRecycler).apply {

            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }


        // listener is null after onDetach, so a tap then does nothing.
        rootView.findViewById<TextView>(R.id.closeTipOverlay).setOnClickListener { listener?.closeOverlay()
        }

        return rootView
    }

    private fun getTipCategories(){
        // The coroutine runs on the main dispatcher, so the list change and notifyDataSetChanged
        // happen on the UI thread the adapter reads from.
        GlobalScope.launch(Dispatchers.Main) {
            // No fetch happens without an institution id, though the id itself is not sent with
            // the request.
            institutionId?:return@launch
            var apiHandler = ApiResultHandler()

            var tipCategoriesResult = apiHandler.safeApiCall(
                call = {this@TipOverlayFragment.apiService.getTipCategoriesAsync().await()},
                errorMessage = "Error getting institution lists")

            // When the result is null or empty, the list is left untouched and the overlay shows
            // only its header.
            if(tipCategoriesResult != null && tipCategoriesResult.size != 0){

                for (tipCategory in tipCategoriesResult) {
                    // Results are appended to the list instance the adapter holds, not swapped in,
                    // because the adapter has no other way to see them.
                    tipCategories.add(tipCategory)
                }

                // A full refresh is needed because the adapter does not observe the list.
                viewAdapter.notifyDataSetChanged()

            }

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The colors are set here because onAttach runs before onCreate, which passes primaryColor
        // to the adapter.
        var appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Attaching to a host that lacks the close callback fails at once instead of leaving
            // the close label without an effect.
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

        @JvmStatic
        fun newInstance(tipTitle: String) =
            TipOverlayFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TIP_TITLE, tipTitle)
                }
            }
    }
}
