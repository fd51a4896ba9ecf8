/*
 * Shows an overlay that lists safety resources from the API as rows in a RecyclerView, grouped
 * under category header rows. onAttach takes the colors from AppColors and requires the host to
 * implement the listener. onCreate then reads the title argument, builds the adapter with the
 * attached primary color and starts the fetch. onCreateView styles the header and shows an
 * emergency slider only when the stored institution settings enable it. The fetch coroutine
 * appends header and entry rows to resourceModel and then notifies the adapter.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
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
import com.melrorel.campusshield.dataAdapters.ResourceListAdapter
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.dpToPixels
import com.melrorel.shared.models.ResourceModel
import kotlinx.android.synthetic.main.fragment_resource_overlay.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ResourceOverlayFragment : Fragment() {
    /**
     * Default title, kept when no argument is given or the stored argument is null.
     */
    private var resourceTitle = "Safety Resources"
    private var listener: OnFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    internal lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    internal val apiService: MelroRelApiService = MelroRelApiService.Factory.melroRelApi

    /**
     * These defaults are replaced in onAttach, which runs before onCreate, so the adapter built in
     * onCreate receives the attached primary color.
     */
    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY

    /**
     * Row list for the adapter: type 0 rows are category headers and type 1 rows carry one
     * resource each.
     */
    internal var resourceModel: MutableList<ResourceModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            resourceTitle = it.getString(RESOURCE_TITLE_ARG) ?: resourceTitle
        }

        viewManager = LinearLayoutManager(context)
        viewAdapter = ResourceListAdapter(resourceModel, primaryColor)

        // The fetch starts before any view exists, so its rows may arrive before or after
        // onCreateView attaches the adapter.
        getResourceLists()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_resource_overlay, container, false)

        view.headerResourceOverlay.setBackgroundColor(Color.parseColor(primaryColor))

        view.resourceLabel.text = resourceTitle

        val sharedPreferences = context?.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )

        val preferences = Store()

        val settings = preferences.deserializeInstitutionSettings(
            sharedPreferences?.getString(
                getString(R.string.institution_settings),
                ""
            )
        )

        // With the slider shown, the header gets an 8dp top margin and the close label uses the
        // primary color. Without it, the margin is 0, the label is white and it is brought in
        // front of the header.
        if (settings.emergencySliderEnabled) {
            view.emergencySlider.visibility = View.VISIBLE
            val transaction = childFragmentManager.beginTransaction()
            // Puts the panic slider into the emergencySlider container as a child fragment,
            // passing the emergency and primary colors and the emergency-buttons setting from the
            // same settings.
            transaction.replace(
                com.campus_shield.R.id.emergencySlider,
                PanicSliderFragment.newInstance(false, emergencyColor, primaryColor, settings.emergencyButtonsEnabled, false)
            )
            transaction.commit()
            view.closeResourceOverlay.setTextColor(Color.parseColor(primaryColor))

            val params = view.headerResourceOverlay.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = dpToPixels(context, 8f)
            view.headerResourceOverlay.layoutParams = params
        } else {
            view.emergencySlider.visibility = View.GONE
            view.closeResourceOverlay.setTextColor(Color.WHITE)
            view.closeResourceOverlay.bringToFront()
            val params = view.headerResourceOverlay.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = dpToPixels(context, 0f)
            view.headerResourceOverlay.layoutParams = params
        }


        // Closing is left to the host; after onDetach clears the listener, a tap does nothing.
        view.closeResourceOverlay.setOnClickListener {
            listener?.closeOverlay()
        }

        view.resourceRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter

            recyclerView = this
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency

        // Precondition: the host context must implement the listener, or attaching throws.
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    private fun getResourceLists() {
        // GlobalScope is not bound to this fragment's lifecycle, so the coroutine can finish after
        // the fragment is gone; the isAdded check below guards against that.
        GlobalScope.launch(Dispatchers.Main) {
            var headerModelList: MutableList<String> =  mutableListOf()

            // Make API Call to get resource data
            val apiResultHandler = ApiResultHandler()
            // Sorting by category and then by title keeps each category contiguous, so one header
            // per name is enough. For example, B/z, A/y, A/x becomes A/x, A/y, B/z.
            val lists = apiResultHandler.safeApiCall(
                call = { apiService.getResourceListAsync().await() },
                errorMessage = "Error getting institution lists"
            )?.sortedWith(compareBy({ it.categoryName }, {it.title}))
            // An overlay closed while the call ran has no context left to build rows with.
            if (!isAdded) return@launch

            // A null or empty result leaves the list unchanged, with no header and no rows.
            if (lists != null && lists.isNotEmpty()) {
                for (item in lists) {
                    val headerModel = ResourceModel(
                        categoryName = item.categoryName ?: getString(R.string.general_resources),
                        type = 0
                    )
                    // headerModelList records the names that already have a header. Each new name
                    // therefore adds exactly one header before its first entry: A/x, A/y, B/z
                    // gives header A, x, y, header B, z. A null category is shown under the
                    // general-resources string.
                    if (!headerModelList.contains(headerModel.categoryName)) {
                        headerModelList.add(
                            item.categoryName ?: getString(R.string.general_resources)
                        )
                        resourceModel.add(headerModel)
                        viewAdapter.notifyItemInserted(0)
                    }

                    val listModel = ResourceModel(
                        categoryName = item.categoryName ?: getString(R.string.general_resources),
                        resource = item,
                        type = 1
                    )
                    resourceModel.add(listModel)
                }

                // A full refresh after all rows are appended redraws every header and entry at
                // once.
                viewAdapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * Key shared by newInstance, which writes the title, and onCreate, which reads it back.
         */
        private const val RESOURCE_TITLE_ARG = "resourceTitle"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param resourceTitle The title of the resource list.
         * @return A new instance of fragment ResourceOverlayFragment.
         */
        @JvmStatic
        fun newInstance(resourceTitle: String) =
            ResourceOverlayFragment().apply {
                // The title travels in the arguments bundle, so onCreate finds it again whenever
                // it runs for this instance.
                arguments = Bundle().apply {
                    putString(RESOURCE_TITLE_ARG, resourceTitle)
                }
            }
    }
}
