/*
 * Extension properties on View that find the safety timer overlay's child views by id on each
 * access. They should be called on the overlay's inflated root or on a view that contains these
 * ids. Several are typed as plain View, which gives callers only general View members.
 */
package kotlinx.android.synthetic.main.fragment_safety_timer_overlay.view

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R

/**
 * The views of fragment_safety_timer_overlay that SafetyTimerOverlayFragment reads, looked up by id.
 */
val View.safetyTimerOverlayRecycler: RecyclerView get() = findViewById(R.id.safetyTimerOverlayRecycler)
val View.headerMapOverlay: View get() = findViewById(R.id.headerMapOverlay)
val View.closeSafetyTimerOverlay: TextView get() = findViewById(R.id.closeSafetyTimerOverlay)
val View.timerLabel: TextView get() = findViewById(R.id.timerLabel)
val View.safetyTimerDescription: TextView get() = findViewById(R.id.safetyTimerDescription)
/**
 * The same name exists as a FrameLayout extension for the resource overlay; the import decides
 * which one a caller gets.
 */
val View.emergencySlider: View get() = findViewById(R.id.emergencySlider)
val View.buttonToSafetyTimer: Button get() = findViewById(R.id.buttonToSafetyTimer)
val View.addContacts: View get() = findViewById(R.id.addContacts)
val View.locationWarning: View get() = findViewById(R.id.locationWarning)
val View.locationWarningIcon: TextView get() = findViewById(R.id.locationWarningIcon)
