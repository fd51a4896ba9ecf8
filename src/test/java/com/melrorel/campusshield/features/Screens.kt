package com.melrorel.campusshield.features

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.melrorel.campusshield.R
import com.melrorel.testing.waitFor

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Every text shown under [v]. */
fun texts(v: View): List<String> =
    if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else listOfNotNull((v as? TextView)?.text?.toString())

/** The view showing [text] exactly. */
fun find(v: View, text: String): View? =
    if (v is TextView && v.text.toString() == text) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

fun screen(activity: Activity): View = activity.findViewById(android.R.id.content)

/** Taps the home tile [feature] and returns the overlay it opens. */
fun openTile(main: FragmentActivity, feature: String, label: String): View {
    main.sendBroadcast(Intent("feature-click").putExtra("feature", feature).putExtra("featureLabel", label))
    waitFor { main.supportFragmentManager.findFragmentById(R.id.featureOverlay)?.view != null }
    return main.supportFragmentManager.findFragmentById(R.id.featureOverlay)!!.requireView()
}

/** The next start of [cls] the app asked for (others are passed over), as the system would get it. */
fun started(cls: Class<*>, service: Boolean = false): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var found: Intent? = null
    waitFor {
        found = generateSequence { if (service) app.nextStartedService else app.nextStartedActivity }
            .firstOrNull { it.component?.className == cls.name }
        found != null
    }
    return found!!
}
