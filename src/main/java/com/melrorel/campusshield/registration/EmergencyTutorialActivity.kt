/*
 * Shows the emergency tutorial screen. On creation it reads the stored institution settings and
 * app colours, embeds a panic slider set up from them and tints the background. Each time the
 * screen resumes it loads the institution logo from a URL in the same preferences file.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.getOffsetGrey

import com.squareup.picasso.Picasso

class EmergencyTutorialActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_tutorial)
        val sharedPref = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        // A missing entry yields an empty string, which is passed to the deserializer unchanged.
        val institutionSettingsString = sharedPref.getString(
            getString(R.string.institution_settings),
            ""
        )
        val store = Store()
        val institutionSettings = store.deserializeInstitutionSettings(
            institutionSettingsString
        )
        val primaryColor = AppColors(this).appColorPrimary
        val emergencyColor = AppColors(this).appColorEmergency
        // replace swaps out any fragment already in the emergencySlider container, and commit
        // schedules the transaction rather than running it at once.
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(com.campus_shield.R.id.emergencySlider, PanicSliderFragment.newInstance(true, emergencyColor,
            primaryColor, institutionSettings.emergencyButtonsEnabled,
            false))
            .commit()
        val tutorialBackground: ConstraintLayout = findViewById(R.id.tutorialBackground)
        // Color.parseColor throws IllegalArgumentException if primaryColor is not a colour string
        // it can parse; the parsed int then goes through getOffsetGrey before use.
        tutorialBackground.setBackgroundColor(Color.parseColor(primaryColor).getOffsetGrey())
    }

    override fun onResume() {
        super.onResume()
        val sharedPref = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        val institutionLogoUrl = sharedPref.getString(
            getString(R.string.institution_logo_url),
            ""
        )
        // Loading here rather than in onCreate refreshes the header image whenever the screen
        // returns to the foreground; a null, empty or blank URL skips the load and leaves the
        // image view as laid out.
        if (!institutionLogoUrl.isNullOrBlank()) {
            Picasso
                .get()
                .load(institutionLogoUrl)
                .into(findViewById<ImageView>(R.id.tutorialHeaderImage))
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission results are not handled on this screen
    }
}
