/*
 * Shows the assessment home screen, paints its header from a stored primary color, and picks the
 * next screen from cached badge and lockout flags plus the server's latest assessment. onAttach
 * loads the color before onCreateView paints the header; onCreateView then calls
 * getAssessmentData, which may show the badge at once and then fetches the assessment in a
 * main-thread coroutine. The fragment moves nowhere itself: it sends "assessment-feature-click"
 * broadcasts whose "feature" extra names the target, or opens the scanner activity when a
 * temperature check is still due.
 */
package com.melrorel.campusshield.main

import android.app.AlertDialog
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
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.assessment.AssessmentScannerActivity
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.darkenColorBy
import com.melrorel.shared.helpers.getOffsetGrey
import com.melrorel.shared.helpers.lightenColorBy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class AssessmentHomeFragment : Fragment() {

    private var recyclerView: RecyclerView? = null

    private lateinit var featureViewManager: GridLayoutManager

    private var featureViewAdapter: RecyclerView.Adapter<*>? = null

    private lateinit var homeView: View

    private var mobileAuthToken: String? = null

    /**
     * Replaced in onAttach by the AppColors value and read through Color.parseColor, so it must
     * hold a parseable color string such as "#1A2B3C", or parsing throws IllegalArgumentException.
     */
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY
    val apiService = MelroRelApiService.melroRelApi

    /**
     * Used when no name is stored in preferences; shown as the header title and inserted into the
     * badge notification text.
     */
    var assessmentName: String = "Self-Assessment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag("AssessmentHome")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        homeView = inflater.inflate(R.layout.fragment_assessment_home, container, false)
        // Without a context the layout is returned unstyled and no assessment data is loaded.
        context?.let {

            val sharedPref = it.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE
            )

            // The elvis keeps the default when the stored value itself is null.
            assessmentName = sharedPref.getString(getString(R.string.assessment_feature_name), assessmentName) ?: assessmentName

            homeView.findViewById<ConstraintLayout>(R.id.homeBackground).setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)))
            homeView.findViewById<ConstraintLayout>(R.id.assessmentHomeHeader).setBackgroundColor(Color.parseColor(primaryColor))
            homeView.findViewById<TextView>(R.id.headerTitle).text = assessmentName

            // Runs from the primary color lightened by 15 on the left to the same color darkened
            // by 8 on the right, and replaces the flat header color set just above.
            val gd = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(
                            lightenColorBy(Color.parseColor(primaryColor), 15F),
                            darkenColorBy(Color.parseColor(primaryColor), 8F)
                    ))

            gd.cornerRadius = 0f
            homeView.findViewById<ConstraintLayout>(R.id.assessmentHomeHeader).background = gd

            // Asks for the back navigation by broadcast, the same way the other screens are
            // requested.
            homeView.findViewById<Button>(R.id.headerIcon).setOnClickListener {
                val sIntent = Intent("assessment-feature-click")
                sIntent.putExtra("feature", "back")
                homeView.context.sendBroadcast(sIntent)
            }

            getAssessmentData(it)

        }

        return homeView
    }

    /**
     * Reads the cached flags once, uses them to show the badge early, then combines the same
     * values with the server result to pick the next screen.
     */
    private fun getAssessmentData(context: Context) {
        val sharedPref = context.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )

        val hasBadge = sharedPref.getBoolean(getString(R.string.assessment_has_badge), false)
        val isLockedOut = sharedPref.getBoolean(getString(R.string.assessment_locked_out), false)

        // Defaults to an empty string, which never equals "trendline only", so a missing level
        // lets an invalid result reset the cache.
        val privacyLevel = sharedPref.getString(context.getString(R.string.assessment_privacy_level), "")


        // The cached badge is shown before the server answers, so the result below shows the badge
        // again only when a lockout kept it from showing here.
        if (hasBadge && !isLockedOut) {

            viewBadge()

        }

        // GlobalScope is not tied to this fragment's lifecycle, so the coroutine can finish after
        // the fragment is gone.
        GlobalScope.launch(Dispatchers.Main) {

            val apiHandler = ApiResultHandler()

            val results = apiHandler.safeApiCall({ apiService.getUserAssessmentAsync().await() },
                errorMessage = "Error getting most recent self assessment"
            )
            // A screen left while the call ran has no context left to act on the result.
            if (!isAdded) return@launch

            results?.let {

                // The comparison ignores case, so valid=false with the level "Trendline Only"
                // skips the reset and takes the same path as a valid result.
                if(!it.valid && privacyLevel?.toLowerCase() != "trendline only") {

                    // Clears both flags and sets both dates to 0 so later reads see no badge and
                    // no lockout.
                    val editor = sharedPref.edit()

                        editor.putBoolean(getString(R.string.assessment_has_badge), false)
                    editor.putBoolean(getString(R.string.assessment_locked_out), false)
                    editor.putLong(getString(R.string.assessment_completed_date), 0)
                    editor.putLong(getString(R.string.assessment_expire_date), 0)
                    editor.apply()

                    val notificationTitle = getString(R.string.assessment_pushnote_badge_title)
                    val notificationShortMessage = getString(R.string.assessment_pushnote_badge_shortMessage)
                    val notificationContent = getString(R.string.assessment_pushnote_badge_content, assessmentName)

                    // Cancel the scheduled badge notification
                    val note = App.applicationContext().getNotification(
                        notificationTitle,
                        notificationShortMessage,
                        notificationContent)

                    // Builds a notification from the badge strings and asks App to cancel it under
                    // the "assessment" tag.
                    App.applicationContext().cancelScheduledNotification(note,"assessment")

                    // Tells listeners that the badge timer was invalidated.
                    val sIntent = Intent("badge-update")
                    sIntent.putExtra("action", "timerInvalidated")

                    context.sendBroadcast(sIntent)
                    Timber.d("Assessment was invalidated")


                    // hasBadge and isLockedOut still hold the values read before the reset. With
                    // neither set, the user goes straight to a new assessment; otherwise a dialog
                    // first explains the invalidation.
                    if(!hasBadge && !isLockedOut) {
                        startAssessment()
                    } else {
                        //Show modal
                        val alertDialog: AlertDialog = AlertDialog.Builder(context).run {
                            setMessage(getString(R.string.assessment_invalidated))
                            setPositiveButton(getString(R.string.continue_text)) { dialog, _ ->
                                dialog.dismiss()
                                startAssessment()
                            }
                            setNeutralButton(getString(R.string.modal_closeButton_text)) { dialog, _ ->
                                dialog.dismiss()
                            }
                            create()
                        }

                        // The dialog can only be left through Continue, which starts an
                        // assessment, or Close, which does nothing more.
                        alertDialog.setCancelable(false)
                        alertDialog.setCanceledOnTouchOutside(false)

                        alertDialog.show()
                    }
                } else {
                    // With a badge and a lockout the badge is shown now, because the early display
                    // skipped it. With a badge alone nothing more happens, since it was already
                    // shown. A lockout alone leads to the lockout screen, and neither flag leads
                    // to a new assessment.
                    if (hasBadge) {
                        if (isLockedOut) viewBadge()
                    } else if(isLockedOut) {
                        lockedOut()
                    } else {
                        startAssessment()
                    }
                }

            } ?: run {

                // A null result, such as a failed call, follows the same choice as a valid result.
                if (hasBadge) {
                    if (isLockedOut) viewBadge()
                } else if(isLockedOut) {
                    lockedOut()
                } else {
                    startAssessment()
                }

            }
        }
    }

    /**
     * Runs before onCreateView, so the primary color is already loaded when the header is painted.
     * The token falls back to an empty string.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        mobileAuthToken = sharedPref?.getString(getString(R.string.mobile_auth_token), "")
        primaryColor = AppColors(context).appColorPrimary
    }

    /**
     * Sends nothing when the fragment has no context.
     */
    fun startAssessment() {

        context?.let {
            val sIntent = Intent("assessment-feature-click")
            sIntent.putExtra("feature", "assessment")
            it.sendBroadcast(sIntent)
        }
    }

    fun lockedOut() {

        context?.let {
            val sIntent = Intent("assessment-feature-click")
            sIntent.putExtra("feature", "lockedOut")
            it.sendBroadcast(sIntent)
        }
    }

    /**
     * Example: requires-temperature true and check-passed false opens the scanner; any other pair
     * of stored values sends the "viewBadge" broadcast. Missing values read as false.
     */
    fun viewBadge() {

        context?.let {
            // A required temperature check must pass before the badge is shown
            val sharedPref = it.getSharedPreferences(
                it.getString(R.string.preference_file_key), Context.MODE_PRIVATE
            )


            val requiresTemperature = sharedPref.getBoolean(it.getString(R.string.assessment_requires_temperature), false)
            val tempCheck = sharedPref.getBoolean(it.getString(R.string.assessment_temperature_check_passed), false)

            if(requiresTemperature && !tempCheck) {

                val sIntent = Intent(activity, AssessmentScannerActivity::class.java)
                it.startActivity(sIntent)
            } else {
                val sIntent = Intent("assessment-feature-click")
                sIntent.putExtra("feature", "viewBadge")
                it.sendBroadcast(sIntent)

            }
        }
    }

}
