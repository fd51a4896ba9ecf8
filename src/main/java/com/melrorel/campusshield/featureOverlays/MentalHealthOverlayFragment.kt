/*
 * Reads the cached institution features from shared preferences and shows the first one whose
 * feature is "health" in the shared info overlay, as at most one row. A phone number wins over a
 * URL: the row dials the number, or else opens the link. With no health feature, or one with
 * neither field, the list stays empty and the header label is blank. This overlay takes no
 * arguments and no listener interface.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.melrorel.campusshield.R
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.helpers.AppColors

/**
 * Full-screen overlay for the institution's cached "health" feature: its label, and its phone or
 * link to act on. The host hides it on back, so close goes through the back press.
 */
class MentalHealthOverlayFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // firstOrNull gives null when no cached entry is "health", and each later use checks for
        // that.
        val health = Store().deserializeInstitutionFeatures(
            sharedPref.getString(getString(R.string.institution_features), "")
        ).firstOrNull { it.feature == "health" }

        val view = inflateInfoOverlay(inflater, container, health?.label ?: "", AppColors(context).appColorPrimary) {
            activity?.onBackPressed()
        }
        val list = view.findViewById<LinearLayout>(R.id.infoOverlayList)
        // Phone is tested first, so a feature with both a phone and a URL shows only the phone.
        if (health != null && !health.phone.isNullOrBlank()) {
            addInfoRow(list, R.string.fa_phone, health.label, health.phone) {
                // ACTION_DIAL only fills the dialer with the number; the user places the call, and
                // no call permission is needed.
                it.context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${health.phone}")))
            }
        } else if (health != null && !health.url.isNullOrBlank()) {
            addInfoRow(list, R.string.fa_browser, health.label, health.url) {
                // The stored URL is parsed as it stands and handed to whatever app handles
                // ACTION_VIEW for it.
                it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(health.url)))
            }
        }
        return view
    }
}
