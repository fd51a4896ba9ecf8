/*
 * Drives the self-assessment overlay through its states. onAttach reads the app colours and the
 * host listener. onCreateView then either shows a stored outcome or loads the first assessment
 * from the server, and each answer steps through its questions until submit posts them. A
 * successful submit stores the outcome in shared preferences, broadcasts a schedule-notification
 * request timed to the expiry, and shows a badge, a lockout or a request for a temperature check.
 * All view updates go through overlayView, which onCreateView sets before any coroutine touches
 * it.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.melrorel.campusshield.R
import com.melrorel.campusshield.assessment.AssessmentScannerActivity
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.models.Assessment
import com.melrorel.shared.models.AssessmentResponse
import com.melrorel.shared.models.AssessmentResult

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Full-screen overlay that takes the self-assessment one question at a time, or shows the stored
 * badge (viewBadge) or lockout (lockedOut) until its expiry. The host activity must implement
 * OnFragmentInteractionListener.
 */
class AssessmentOverlayFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so the close button does nothing after the fragment
     * has detached.
     */
    private var listener: OnFragmentInteractionListener? = null
    private val apiService: MelroRelApiService = MelroRelApiService.melroRelApi
    /**
     * These defaults stand until onAttach replaces them with AppColors values. onAttach runs
     * before onCreateView.
     */
    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY
    private var featureName = "Self-Assessment"
    /**
     * The first assessment the server returns. It stays null until loadAssessment finishes, or
     * when the load fails.
     */
    private var assessment: Assessment? = null
    /**
     * One answer per shown question, in order. Its size is the index of the next question.
     */
    private val answers = mutableListOf<Boolean>()
    /**
     * lateinit, because showOutcome and showQuestion rely on onCreateView having set it.
     */
    private lateinit var overlayView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without arguments the title stays Self-Assessment.
        featureName = arguments?.getString(FEATURE_NAME_ARG) ?: featureName
        overlayView = inflater.inflate(R.layout.fragment_assessment_overlay, container, false)
        overlayView.findViewById<LinearLayout>(R.id.assessmentOverlayHeader).setBackgroundColor(Color.parseColor(primaryColor))
        overlayView.findViewById<TextView>(R.id.assessmentOverlayTitle).text = featureName
        overlayView.findViewById<TextView>(R.id.closeAssessmentOverlay).setOnClickListener {
            listener?.closeOverlay()
        }
        // Each tap appends one answer and then shows the next question or submits.
        overlayView.findViewById<Button>(R.id.assessmentYes).setOnClickListener { answer(true) }
        overlayView.findViewById<Button>(R.id.assessmentNo).setOnClickListener { answer(false) }

        // A stored badge or lockout shows until its expiry; after it the assessment is taken again.
        val sharedPref = inflater.context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The default of 0 is never in the future, so a first run always loads the assessment.
        val expireDate = sharedPref.getLong(getString(R.string.assessment_expire_date), 0)
        // For example, an expiry one hour ahead makes current true. Once the clock passes it, the
        // stored flags are ignored.
        val current = expireDate > System.currentTimeMillis()
        // viewBadge is checked before lockedOut, so when both are true the badge text shows.
        if (current && arguments?.getBoolean(VIEW_BADGE_ARG) == true) {
            showOutcome(getString(R.string.assessment_badge, featureName, formatDate(expireDate)), primaryColor)
        } else if (current && arguments?.getBoolean(LOCKED_OUT_ARG) == true) {
            showOutcome(getString(R.string.assessment_lockout, featureName, formatDate(expireDate)), emergencyColor)
        } else {
            // Also reached when current holds but neither flag was passed.
            loadAssessment()
        }
        return overlayView
    }

    private fun loadAssessment() {
        GlobalScope.launch(Dispatchers.Main) {
            // firstOrNull turns an empty list and a null result alike into null, and both lead to
            // the error outcome below.
            assessment = ApiResultHandler().safeApiCall(
                call = { apiService.getAssessmentsAsync().await() },
                errorMessage = "Error getting the self assessment"
            )?.firstOrNull()
            if (assessment == null) showOutcome(getString(R.string.assessment_error), emergencyColor) else showQuestion()
        }
    }

    private fun answer(yes: Boolean) {
        answers.add(yes)
        showQuestion()
    }

    private fun showQuestion() {
        // Returns when no assessment is loaded or it has no question list.
        val questions = assessment?.questions ?: return
        val questionLayout = overlayView.findViewById<LinearLayout>(R.id.assessmentQuestion)
        // For example, with three questions, answer counts 0, 1 and 2 show questions 0 to 2, and
        // the third answer makes the size 3 and submits.
        if (answers.size < questions.size) {
            overlayView.findViewById<TextView>(R.id.assessmentQuestionText).text = questions[answers.size]
            questionLayout.visibility = View.VISIBLE
        } else {
            questionLayout.visibility = View.GONE
            // The assertion holds because questions was just read from the same non-null
            // assessment on the main thread.
            submit(assessment!!.id)
        }
    }

    private fun submit(assessmentId: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            val response = ApiResultHandler().safeApiCall(
                call = { apiService.submitAssessmentResultAsync(AssessmentResult(assessmentId, answers)).await() },
                errorMessage = "Error submitting the self assessment"
            )
            // If the fragment detached while waiting, context is null and nothing is stored or
            // shown.
            val context = context ?: return@launch
            // A failed call and a reply with success false both show the generic error, and
            // nothing is stored.
            if (response == null || !response.success) {
                showOutcome(getString(R.string.assessment_error), emergencyColor)
                return@launch
            }
            // Stored before the outcome is shown, so a later opening with viewBadge or lockedOut
            // can show it again until expiry.
            storeOutcome(context, response)
            Timber.d("Assessment stored, badge: ${response.hasBadge}")

            // A badge that needs a temperature check waits for AssessmentScannerActivity.
            if (response.hasBadge && response.requiresTemperature) {
                // A badge that needs a temperature check shows the waiting text and opens the
                // scanner, which later sets the passed flag.
                showOutcome(getString(R.string.assessment_temperature_required), primaryColor)
                startActivity(Intent(context, AssessmentScannerActivity::class.java))
            } else if (response.hasBadge) {
                showOutcome(getString(R.string.assessment_badge, featureName, formatDate(response.expireDate)), primaryColor)
            } else {
                // Any response without a badge is shown as a lockout, whatever its lockedOut
                // value.
                showOutcome(getString(R.string.assessment_lockout, featureName, formatDate(response.expireDate)), emergencyColor)
            }
        }
    }

    /**
     * Stores the outcome in the preferences the home screens read, and schedules its reminder at
     * the expiry the way BootReceiver reschedules it.
     */
    private fun storeOutcome(context: Context, response: AssessmentResponse) {
        // The passed flag is reset to false so that each new outcome needs its own temperature
        // check. The completed date is this device's time at submit.
        context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putBoolean(getString(R.string.assessment_has_badge), response.hasBadge)
            .putBoolean(getString(R.string.assessment_locked_out), response.lockedOut)
            .putLong(getString(R.string.assessment_completed_date), System.currentTimeMillis())
            .putLong(getString(R.string.assessment_expire_date), response.expireDate)
            .putBoolean(getString(R.string.assessment_requires_temperature), response.requiresTemperature)
            .putBoolean(getString(R.string.assessment_temperature_check_passed), false)
            .putString(getString(R.string.assessment_privacy_level), response.privacyLevel)
            .apply()

        val notificationIntent = Intent("schedule-notification")
        // setPackage limits the broadcast to receivers in this app.
        notificationIntent.setPackage(context.packageName)
        if (response.hasBadge) {
            notificationIntent.putExtra("title", getString(R.string.assessment_pushnote_badge_title))
            notificationIntent.putExtra("oneLiner", getString(R.string.assessment_pushnote_badge_shortMessage))
            notificationIntent.putExtra("content", getString(R.string.assessment_pushnote_badge_content, featureName))
        } else {
            notificationIntent.putExtra("title", getString(R.string.assessment_pushnote_lockout_title))
            notificationIntent.putExtra("oneLiner", getString(R.string.assessment_pushnote_lockout_shortMessage))
            notificationIntent.putExtra("content", getString(R.string.assessment_pushnote_lockout_content, featureName))
        }
        // Milliseconds from now until expiry. For example, an expiry 86,400,000 ms after now gives
        // a one-day delay, and an expiry already past gives a negative value.
        notificationIntent.putExtra("delay", response.expireDate - System.currentTimeMillis())
        notificationIntent.putExtra("type", "assessment")
        context.sendBroadcast(notificationIntent)
    }

    private fun showOutcome(text: String, color: String) {
        val outcome = overlayView.findViewById<TextView>(R.id.assessmentOutcome)
        outcome.text = text
        // The same view serves the badge, the lockout and the error, so its colour is set on every
        // call.
        outcome.setBackgroundColor(Color.parseColor(color))
        outcome.visibility = View.VISIBLE
    }

    /**
     * Uses the default date and time styles in the device's locale and time zone.
     */
    private fun formatDate(millis: Long) = DateFormat.getDateTimeInstance().format(Date(millis))

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency
        // A host without the interface throws RuntimeException as soon as the fragment attaches.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing drops the reference to the activity once the fragment is detached.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    companion object {
        /**
         * Argument keys shared by newInstance and onCreateView.
         */
        private const val FEATURE_NAME_ARG = "featureName"
        private const val LOCKED_OUT_ARG = "lockedOut"
        private const val VIEW_BADGE_ARG = "viewBadge"

        @JvmStatic
        fun newInstance(featureName: String, lockedOut: Boolean, viewBadge: Boolean) =
            AssessmentOverlayFragment().apply {
                arguments = Bundle().apply {
                    putString(FEATURE_NAME_ARG, featureName)
                    putBoolean(LOCKED_OUT_ARG, lockedOut)
                    putBoolean(VIEW_BADGE_ARG, viewBadge)
                }
            }
    }
}
