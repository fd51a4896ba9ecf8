/*
 * A slide-to-panic control: the user drags a handle along a rounded track, and letting go near the
 * right end sets off an emergency action. Settings from newInstance travel in the arguments
 * bundle, and onCreate reads them. onViewCreated then waits for the first layout to colour the
 * views and work out the drag bounds (initialX, farthestRight, phoneOffset), which dragListener
 * uses on every touch. A grey overlay's width follows the handle to show progress. panic opens the
 * PIN screen in tutorial mode, broadcasts "panic-from-slider" when a safety timer is active or
 * override is set, and otherwise opens an emergency screen.
 */
package com.melrorel.campusshield.accessories

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.features.EmergencyButtonsActivity
import com.melrorel.campusshield.registration.SafetyPinActivity
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.helpers.darkenColorBy
import com.melrorel.shared.helpers.getOffsetGrey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass.
 * Use the [PanicSliderFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PanicSliderFragment : Fragment() {
    /**
     * Handle x captured after the first layout; the handle and phone icon return here after a
     * release.
     */
    internal var initialX: Float = 0f
    /**
     * Drag bounds in the handle's x coordinates. Both stay 0 until the layout listener runs, so an
     * earlier move pins the handle at 0.
     */
    internal var farthestLeft: Float = 0f
    internal var farthestRight: Float = 0f
    /**
     * Shift that centres the phone icon on the handle: half the handle width minus half the icon
     * width. A 120 px handle and a 40 px icon give 40.
     */
    internal var phoneOffset: Float = 0f
    private var isTutorial: Boolean = false
    /**
     * When true, and no safety timer is active, panic broadcasts instead of opening an emergency
     * activity.
     */
    private var override: Boolean = false
    private var backgroundColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY
    private var emergencyButtonsEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the defaults stay. A missing colour key falls back to the current
        // value, and a missing boolean key reads as false.
        if (arguments != null) {
            isTutorial = arguments!!.getBoolean("isTutorial")
            backgroundColor = arguments!!.getString("backgroundColor") ?: backgroundColor
            emergencyColor = arguments!!.getString("emergencyColor") ?: emergencyColor
            emergencyButtonsEnabled = arguments!!.getBoolean("emergencyButtonsEnabled")
            override = arguments!!.getBoolean("override")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The click accessibility action calls panic directly, so screen-reader users can trigger
        // it without dragging.
        view.contentDescription = "Activate emergency panic"
        ViewCompat.replaceAccessibilityAction(
                view,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                "Activate emergency panic"
        ) { _, _ ->
            panic()
            true
        }
        // Sizes are unknown until layout, so this work waits for the first global layout. The
        // listener removes itself at once so it runs only one time.
        view.findViewById<View>(R.id.viewDrag).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (view.findViewById<View>(R.id.viewDrag) != null) {
                    view.findViewById<View>(R.id.viewDrag).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val redOutline = GradientDrawable()
                    // A radius of half the fragment's height gives the drawables pill-shaped ends.
                    redOutline.cornerRadius = view.height.toFloat() / 2
                    redOutline.setColor(Color.parseColor(emergencyColor))
                    view.findViewById<View>(R.id.viewDrag).background = redOutline

                    val background = GradientDrawable()
                    background.cornerRadius = view.height / 2f
                    background.setColor(Color.parseColor(backgroundColor).getOffsetGrey().darkenColorBy(2.0f))
                    view.findViewById<ConstraintLayout>(R.id.sliderLayout).background = background

                    val grey = GradientDrawable()
                    grey.cornerRadius = view.height / 2f
                    grey.setColor(Color.DKGRAY)
                    view.findViewById<ConstraintLayout>(R.id.sliderOverlay).background = grey
                    view.findViewById<ConstraintLayout>(R.id.sliderOverlay).clipChildren = true
                    // The overlay starts at the handle width minus 50 px, covering the track only
                    // up to the handle.
                    view.findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams = ConstraintLayout.LayoutParams(view.findViewById<View>(R.id.viewDrag).width - 50, view.findViewById<ConstraintLayout>(R.id.sliderLayout).height)

                    val layoutParams = view.findViewById<TextView>(R.id.sliderTextLeft).layoutParams
                    // The left label gets the track width not taken by the handle.
                    layoutParams.width = (view.findViewById<ConstraintLayout>(R.id.sliderLayout).width - view.findViewById<View>(R.id.viewDrag).width)
                    view.findViewById<TextView>(R.id.sliderTextLeft).layoutParams = layoutParams

                    initialX = view.findViewById<View>(R.id.viewDrag).x
                    farthestLeft = 0f
                    farthestRight = (view.findViewById<ConstraintLayout>(R.id.sliderLayout).width - view.findViewById<View>(R.id.viewDrag).width).toFloat()
                    phoneOffset = (view.findViewById<View>(R.id.viewDrag).width * 0.5 - view.findViewById<TextView>(R.id.sliderPhone).width * 0.5).toFloat()

                    view.findViewById<TextView>(R.id.angleDouble).setTextColor(Color.parseColor(backgroundColor).getOffsetGrey().darkenColorBy(15.0f))
                    view.findViewById<TextView>(R.id.sliderTextRight).setTextColor(Color.parseColor(backgroundColor).getOffsetGrey().darkenColorBy(45.0f))
                    // Only handles taller than 65 px resize the icon, to a quarter of the handle
                    // height in dp; a 120 px handle gives 30.
                    if (view.findViewById<View>(R.id.viewDrag).height > 65f) {
                        view.findViewById<TextView>(R.id.sliderPhone).setTextSize(TypedValue.COMPLEX_UNIT_DIP, view.findViewById<View>(R.id.viewDrag).height / 4f)
                    }
                }
            }
        })
        view.findViewById<View>(R.id.viewDrag).setOnTouchListener(dragListener)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_panic_slider, container, false)
        if (isTutorial) {
            view.findViewById<TextView>(R.id.sliderTextLeft).text = getString(R.string.continue_text)
            view.findViewById<TextView>(R.id.sliderTextRight).text = getString(R.string.slide_tutorial)
        }
        return view
    }

    /**
     * Places the handle's centre under the finger: rawX minus half the handle width, clamped to
     * the bounds. With a 120 px handle, rawX 200 gives 140, which stays 140 if farthestRight is
     * 300.
     */
    var dragListener = View.OnTouchListener { v, event ->

        val touchX = event.rawX
        // Unclamped position, used to decide whether the slider reached the end
        val offsetX = touchX - v.width / 2
        var dX = offsetX
        if (dX < farthestLeft) {
            dX = farthestLeft
        } else if (dX > farthestRight) {
            dX = farthestRight
        }
        // While moving, the handle and icon are placed, and the overlay widens to the handle's
        // right edge minus 50 px, capped at the track width minus 50.
        if (event.action == MotionEvent.ACTION_MOVE) {

            v.x = dX
            view!!.findViewById<TextView>(R.id.sliderPhone).x = dX + phoneOffset
            view!!.findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams = ConstraintLayout.LayoutParams(
                    if (dX.toInt() + view!!.findViewById<View>(R.id.viewDrag).width > view!!.findViewById<ConstraintLayout>(R.id.sliderLayout).width)
                        view!!.findViewById<ConstraintLayout>(R.id.sliderLayout).width - 50
                    else dX.toInt() + view!!.findViewById<View>(R.id.viewDrag).width - 50,
                    view!!.findViewById<ConstraintLayout>(R.id.sliderLayout).height)
        }

        if (event.action == MotionEvent.ACTION_UP) {
            // The unclamped offset counts as reaching the end when it is within 50 px of
            // farthestRight, or past it. With farthestRight 300, an offset of 260 leaves 40 and
            // panics; 240 leaves 60 and snaps back.
            if (farthestRight - offsetX < 50) {
                // panic returns false only in tutorial mode, so no reset animation runs then and
                // the handle stays where it was released.
                if (!panic()) {
                    return@OnTouchListener true
                }
                val overlay = view!!.findViewById<ConstraintLayout>(R.id.sliderOverlay)
                if (overlay != null) {
                    // After one second on the main thread, the handle and icon jump back to
                    // initialX. The view? checks cover a view destroyed during the delay.
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(1000)

                        if (view?.findViewById<View>(R.id.viewDrag) != null)
                            view!!.findViewById<View>(R.id.viewDrag).x = initialX
                        if (view?.findViewById<TextView>(R.id.sliderPhone) != null)
                            view!!.findViewById<TextView>(R.id.sliderPhone).x = initialX + phoneOffset
                    }
                    // Over 1.5 s the overlay shrinks from its current width back to the handle
                    // width minus 50, its starting size.
                    val animation = ValueAnimator.ofInt(overlay.width, view!!.findViewById<View>(R.id.viewDrag).width - 50)
                    animation.addUpdateListener { valueAnimator ->
                        val value = valueAnimator.animatedValue as Int
                        val layoutParams = overlay.layoutParams
                        layoutParams.width = value
                        overlay.layoutParams = layoutParams
                    }
                    animation.duration = 1500
                    animation.start()
                }
            } else {
                // A short release animates the handle's and icon's translationX to initialX over
                // 250 ms while the overlay shrinks over the same time.
                val animation = ObjectAnimator.ofFloat(v, "translationX", initialX)
                animation.duration = 250
                animation.start()
                val phoneAnimation = ObjectAnimator.ofFloat(view!!.findViewById<TextView>(R.id.sliderPhone), "translationX", initialX)
                phoneAnimation.duration = 250
                phoneAnimation.start()
                val animationItem = ValueAnimator.ofInt(view!!.findViewById<ConstraintLayout>(R.id.sliderOverlay).width, view!!.findViewById<View>(R.id.viewDrag).width - 50)
                animationItem.addUpdateListener { valueAnimator ->
                    val value = valueAnimator.animatedValue as Int
                    val overlay = view!!.findViewById<ConstraintLayout>(R.id.sliderOverlay)
                    val layoutParams = overlay.layoutParams
                    layoutParams.width = value
                    overlay.layoutParams = layoutParams
                }
                animationItem.duration = 250
                animationItem.start()
            }
        }

        // Every touch event is consumed, so nothing else on the handle gets touches.
        true
    }

    /**
     * Returns whether the slider should reset afterwards. The checks run in order: tutorial first,
     * then an active safety timer, then override, then the emergencyButtonsEnabled choice between
     * EmergencyButtonsActivity and EmergencyActivity.
     */
    internal fun panic(): Boolean {
        if (this.isTutorial) {
            startActivity(Intent(context, SafetyPinActivity::class.java))
            return false
        } else if (App.applicationContext().activeSafetyTimer) {
            this.broadcastPanicAttempt()
        } else if (override) {
            broadcastPanicAttempt()
        } else {
            if (emergencyButtonsEnabled)
                startActivity(Intent(context, EmergencyButtonsActivity::class.java))
            else
                startActivity(Intent(context, EmergencyActivity::class.java))
        }
        return true
    }

    private fun broadcastPanicAttempt() {
        // A receiver must register for this exact action string. The buttons flag rides along as
        // an extra.
        val intent = Intent("panic-from-slider")
        intent.putExtra("emergencyButtonsEnabled", emergencyButtonsEnabled)
        // No broadcast is sent when the fragment has no context, for example when detached.
        if (context!=null) {
            context?.sendBroadcast(intent)
        }
    }

    companion object {

        /**
         * Packs the settings into arguments so they live through fragment re-creation. Keys must
         * match those read in onCreate, and the parameter order puts emergencyColor before
         * backgroundColor.
         */
        @JvmStatic
        fun newInstance(
                isTutorial: Boolean,
                emergencyColor: String,
                backgroundColor: String,
                emergencyButtonsEnabled: Boolean,
                override: Boolean
        ): PanicSliderFragment {
            val fragment = PanicSliderFragment()
            val args = Bundle()
            args.putBoolean("isTutorial", isTutorial)
            args.putString("emergencyColor", emergencyColor)
            args.putString("backgroundColor", backgroundColor)
            args.putBoolean("emergencyButtonsEnabled", emergencyButtonsEnabled)
            args.putBoolean("override", override)
            fragment.arguments = args
            return fragment
        }
    }
}
