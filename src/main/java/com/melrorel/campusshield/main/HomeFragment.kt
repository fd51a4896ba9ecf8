package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.registration.RegistrationActivity
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.darkenColorBy
import com.melrorel.shared.helpers.getOffsetGrey
import com.melrorel.shared.helpers.hasSecurePin
import com.melrorel.shared.helpers.lightenColorBy
import com.melrorel.shared.helpers.withTransparency
import com.melrorel.shared.models.InstitutionFeatures
import com.melrorel.shared.models.RequestAppParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

class HomeFragment : Fragment() {

    private var recyclerView: RecyclerView? = null
    private lateinit var featureViewAdapter: RecyclerView.Adapter<*>
    private lateinit var featureViewManager: GridLayoutManager

    private lateinit var actionRecyclerView: RecyclerView
    private lateinit var actionViewAdapter: UserActionAdapter
    private lateinit var actionViewManager: LinearLayoutManager

    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY

    var hasUserSetLocations = false

    val apiService: MelroRelApiService = MelroRelApiService.melroRelApi

    private var mobileAuthToken: String? = null

    private var featureList: MutableList<InstitutionFeatures> = mutableListOf()
    private var actionList: MutableList<UserAction> = mutableListOf()

    /**
     * onAttach runs before onCreate, so primaryColor already holds the app color read there when
     * it is handed to both adapters below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Timber applies a tag set this way only to the next log call made on this thread.
        Timber.tag("Main")
        // opts for the feature Grid
        featureViewManager = GridLayoutManager(context, 2)
        featureViewAdapter = InstitutionFeatureAdapter(featureList, primaryColor)

        // opts for the action scroller
        actionViewManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        actionViewAdapter = UserActionAdapter(actionList, primaryColor)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val layout = inflater.inflate(R.layout.fragment_home, container, false)

        // Set up the background & relevant content
        context?.let {
            // start by setting the overall background
            layout.findViewById<ConstraintLayout>(R.id.homeBackground).setBackgroundColor(Color.parseColor(primaryColor).getOffsetGrey())
            layout.findViewById<ConstraintLayout>(R.id.actionNavBar).setBackgroundColor(
                Color.parseColor(primaryColor)
            )

            // then set the text colors for the nav bar items
            layout.findViewById<TextView>(R.id.chevronLeft).setTextColor(Color.WHITE)
            layout.findViewById<TextView>(R.id.chevronRight).setTextColor(Color.WHITE)

            // now, set the gradients
            val chevronLeftBg = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor(primaryColor).lightenColorBy(15f).withTransparency(255), Color.parseColor(primaryColor).withTransparency(0))
            )
            val chevronRightBg = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor(primaryColor).withTransparency(0), Color.parseColor(primaryColor).darkenColorBy(8f).withTransparency(255))
            )
            val centerBg = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor(primaryColor).lightenColorBy(15f), Color.parseColor(primaryColor).darkenColorBy(8f))
            )

            chevronLeftBg.cornerRadius = 0f
            chevronRightBg.cornerRadius = 0f
            centerBg.cornerRadius = 0f

            layout.findViewById<ConstraintLayout>(R.id.chevronLeftContainer).background = chevronLeftBg
            layout.findViewById<ConstraintLayout>(R.id.chevronRightContainer).background = chevronRightBg
            // This gradient replaces the solid nav bar color set above. Its end shades match the
            // chevrons' opaque edges, so they blend.
            layout.findViewById<ConstraintLayout>(R.id.actionNavBar).background = centerBg

            // and bring the chevron containers to the front
            layout.findViewById<ConstraintLayout>(R.id.chevronLeftContainer).bringToFront()
            layout.findViewById<ConstraintLayout>(R.id.chevronRightContainer).bringToFront()
        }

        layout.findViewById<Button>(R.id.buttonVerifyAccount).setOnClickListener (object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                var registrationIntent = Intent(context, RegistrationActivity::class.java)
                // RegistrationActivity is started with this flag set to true.
                registrationIntent.putExtra("isAccountVerification", true)
                startActivity(registrationIntent)
            }
        })


        // handle the recycler view for the user features
        layout.findViewById<RecyclerView>(R.id.featureRecycler).apply {
          // Fixed size means adapter changes do not resize the recycler itself.
          setHasFixedSize(true)
          layoutManager = featureViewManager
          adapter = featureViewAdapter
        }

        recyclerView = layout.findViewById(R.id.featureRecycler)

        // set up & configure the action recycler
        layout.findViewById<RecyclerView>(R.id.actionRecycler).apply {
            setHasFixedSize(true)
            layoutManager = actionViewManager
            adapter = actionViewAdapter
        }

        actionRecyclerView = layout.findViewById(R.id.actionRecycler)

        // configure listener for the action recycler scroll, to show the appropriate chevron
        actionRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // if we're scrolling over to the right, then we can scroll further right and the left chevron should be displayed
                if(dx > 0) {
                    // For a LinearLayoutManager this reports its orientation, so it is true for
                    // this horizontal manager whatever the content width.
                    if (actionViewManager.canScrollHorizontally()) {
                        // This relies on the fragment's view being present whenever the action
                        // recycler scrolls.
                        view!!.findViewById<ConstraintLayout>(R.id.chevronLeftContainer).visibility = View.VISIBLE
                    }
                } else {
                    if (actionViewManager.canScrollHorizontally()) {
                        view!!.findViewById<ConstraintLayout>(R.id.chevronRightContainer).visibility = View.VISIBLE
                    }
                }


                // if the first item in the recycler is visible, then we don't need to display the left scroll chevron
                if (actionViewManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    view!!.findViewById<ConstraintLayout>(R.id.chevronLeftContainer).visibility = View.GONE
                }

                // conversely, if the LAST item in the recycler is visible, then the right scroll chevron should be hidden as well
                if (actionViewManager.findLastCompletelyVisibleItemPosition() == actionList.size-1) {
                    view!!.findViewById<ConstraintLayout>(R.id.chevronRightContainer).visibility = View.GONE
                }
            }
        })


        // check if the token is null, or blank
        if (mobileAuthToken.isNullOrBlank()) {
            // show the account verification prompt
            layout.findViewById<TextView>(R.id.textVerifiyAccount).visibility = View.VISIBLE
            layout.findViewById<Button>(R.id.buttonVerifyAccount).visibility = View.VISIBLE
            layout.findViewById<Button>(R.id.buttonVerifyAccount).setBackgroundColor(Color.parseColor(primaryColor))
            layout.findViewById<Button>(R.id.buttonVerifyAccount).setTextColor(Color.WHITE)
        } else {
            layout.findViewById<TextView>(R.id.textVerifiyAccount).visibility = View.GONE
            layout.findViewById<Button>(R.id.buttonVerifyAccount).visibility = View.GONE

            checkInstitutionFeatures()
        }

        return layout
    }

    fun populateTiles() {
        val sharedPref = context?.getSharedPreferences(context?.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // A missing key yields an empty string, which is passed on to the deserializer.
        val pref = sharedPref?.getString(getString(R.string.institution_features), "")

        val deserializedFeatures = Store().deserializeInstitutionFeatures(pref)

        val depPref = sharedPref?.getString(getString(R.string.institution_settings), "")

        val institutionSettings = Store().deserializeInstitutionSettings(depPref)

        Timber.d(deserializedFeatures.toString())

        // populateTiles runs once from cache and again after the network refresh. Clearing first
        // keeps tiles from being duplicated.
        featureList.clear()

        // Loop through our list of features and remove any that we don't want to show in this section
        for (tileBtn in deserializedFeatures) {

            // set the style to match the institution's
            tileBtn.setInvertedTileColor(institutionSettings.colorStyleInverted)

            if (tileBtn.feature == "health") {
                continue
            }

            featureList.add(tileBtn)

            // store the assessment feature name for use elsewhere in the app
            if (tileBtn.feature == "assessment") {
                // The assessment tile's label is stored so other screens can use the institution's
                // own name for it.
                with(sharedPref?.edit()) {
                    this?.putString(getString(R.string.assessment_feature_name), tileBtn.label)
                    this?.apply()
                }
            }
        }
        featureViewAdapter.notifyDataSetChanged()

        // refresh the action bar as well
        populateTopNavBar()
    }

    private fun populateTopNavBar() {
        // first, clear out the list
        actionList.clear()

        // populate context specific actions, i.e view badge

        val sharedPref = context?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val assessmentInstistutionSettings = sharedPref?.getString(getString(R.string.institution_settings), "")
        
        var hasValidAssessmentBadge = sharedPref?.getBoolean(getString(R.string.assessment_has_badge), false) ?: false

        // If the feature list is not empty, cross-check the assessment badge
        if(hasValidAssessmentBadge && featureList.isNotEmpty()) {
            // check to see if the featureList has the assessment feature - assume not
            var isAssessmentFeatureInList = false
            for(feature in featureList) {
                if (feature.feature.equals("assessment")) {
                    isAssessmentFeatureInList = true
                }
            }

            // if it is not present in the feature list, set the assessment badge back to invalid (for cases where we re-cache the features)
            if (!isAssessmentFeatureInList) {
                with(sharedPref?.edit()) {
                    this?.putBoolean(getString(R.string.assessment_has_badge), false)
                    this?.apply()
                }

                hasValidAssessmentBadge = false
            }
        }

        var requiresTemperatureCheck = sharedPref?.getBoolean(getString(R.string.assessment_requires_temperature), false) ?: false

        var temperatureCheckPassed = sharedPref?.getBoolean(getString(R.string.assessment_temperature_check_passed), false) ?: false

        var institutionSettings = Store().deserializeInstitutionSettings(assessmentInstistutionSettings)

        var slidesEnabled = institutionSettings.emergencySliderEnabled

        // This result arrives after the method has returned. Only a successful response with the
        // exact message "True" marks locations as set; null, failure or any other text gives
        // false.
        GlobalScope.launch(Dispatchers.Main) {
            val pointsOfInterestResponse = ApiResultHandler().safeApiCall(
                { apiService.doesUserHavePointsOfInterestAsync().await() },
                "Error Gathering Institution Features"
            )
            Timber.d("Result of 'Does User Have Points of Interest?' " + pointsOfInterestResponse)

            if (pointsOfInterestResponse != null && pointsOfInterestResponse.success) {
                if (pointsOfInterestResponse.message != null) {
                    if (pointsOfInterestResponse.message == "True") {
                        actionViewAdapter.setHasUserSetLocations(true)
                    } else {
                        actionViewAdapter.setHasUserSetLocations(false)
                    }
                } else {
                    actionViewAdapter.setHasUserSetLocations(false)
                }
            } else {
                actionViewAdapter.setHasUserSetLocations(false)
            }
        }

        // The badge shows only when it is valid and the temperature check is either not required
        // or passed. For example, required=true and passed=false hides it.
        if(hasValidAssessmentBadge && (!requiresTemperatureCheck || temperatureCheckPassed)) {
            actionList.add(UserAction(getString(R.string.view_badge), getString(R.string.fa_shield_check), "viewBadge"))

            actionViewAdapter.notifyDataSetChanged()
        }

        // if the person does NOT have a secure pin set, and the institution has enabled the emergency slider - set the button to interact with necessary modal
        if (!this.context.hasSecurePin() && slidesEnabled) {
            actionList.add(UserAction(getString(R.string.set_pin), getString(R.string.fa_key), "securePin"))
        }

        // My Locations is always appended last, after the optional badge and PIN actions. "tip" is
        // used as its icon text when context is null.
        actionList.add(UserAction(getString(R.string.ap_title_plural), this.context?.getString(R.string.fa_map_pin) ?: "tip", "myLocations"))

        actionViewAdapter.notifyDataSetChanged()
    }

    /**
     * Populates the home screen from the cached feature list, then requests the list of
     * institution features from the end-point, updates the local cache and re-draws the
     * home screen with the new feature list.
     */
    private fun checkInstitutionFeatures() {
        App.applicationContext().getInstitutionSettings()
        App.applicationContext().checkIn()

        val sharedPref = context?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // A missing institution id falls back to 0 and is still sent in the request.
        val instId = sharedPref?.getInt(getString(R.string.institution_id), 0) ?: 0

        // go ahead & populate the home page with the most recent cached values
        populateTiles()

        GlobalScope.launch(Dispatchers.Main) {
            val featureListResponse = ApiResultHandler().safeApiCall({ apiService.requestAppSettingsAsync(RequestAppParams(institutionId = instId)).await() }, "Error Gathering Institution Features")

            Timber.d("Result of Institution Feature Request " + featureListResponse)

            // If the request was successful
            if (featureListResponse != null) {
                try {

                    val serializedFeatureList = Store().serializeInstitutionFeatures(featureListResponse)

                    Timber.d(serializedFeatureList)

                    with(sharedPref?.edit()) {
                        this?.putString(getString(R.string.institution_features), serializedFeatureList)
                        // apply() updates the in-memory preferences at once, so the populateTiles
                        // call below reads the new features even before the disk write finishes.
                        this?.apply()
                    }

                    // now re-populate the list
                    populateTiles()

                } catch (ex: Exception) {
                    // A serialization or storage failure is logged and the cached tiles stay as
                    // drawn. The broadcast below is still sent.
                    Timber.e(ex.message)
                }
            }

            // The refresh broadcast goes out whether or not the request succeeded, as long as the
            // fragment is still attached.
            if (context != null) {
                val intent = Intent("refresh-feature-list")
                context?.sendBroadcast(intent)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // fetch the important values from the shared preferences
        val sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // A missing token is read as an empty string, which onCreateView treats the same as null:
        // it shows the verification prompt and never fetches features.
        mobileAuthToken = sharedPref?.getString(getString(R.string.mobile_auth_token), "")

        primaryColor = AppColors(context).appColorPrimary
    }

    private fun openModalAsOverlay() {
        val intent = Intent(context, ModalActivity::class.java)
        // Uses the same "myLocations" identifier as the action added in populateTopNavBar.
        intent.putExtra("modalIdentifier", "myLocations")
        startActivity(intent)
    }
}
