/*
 * Shows a full-window modal whose header, texts and action button are filled in according to the
 * modalIdentifier extra. onCreate first colours the header and buttons with the app's primary
 * colour and reads the extra. It then lets setupModal fill in the texts and action, sizes the
 * window, and wires Close to finish.
 */
package com.melrorel.campusshield.main

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt

import com.melrorel.campusshield.R
import com.melrorel.campusshield.accesspoints.MyLocationsActivity
import com.melrorel.shared.helpers.AppColors

//to show modal dialogues using a generic popup
//modalIdentifier passed in via intent to determine which strings and buttons to show
class ModalActivity : AppCompatActivity() {
    /**
     * Set in onCreate before setupModal reads it. A missing extra becomes "myLocations", and any
     * other value leaves the layout's own texts in place with no action listener.
     */
    var modalIdentifier = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modal)
        //set colours
        val appColors = AppColors(this)
        val appColorPrimary = appColors.appColorPrimary
        findViewById<ConstraintLayout>(R.id.header).setBackgroundColor(appColorPrimary.toColorInt())
        findViewById<TextView>(R.id.modalImage).setTextColor(appColorPrimary.toColorInt())
        findViewById<ConstraintLayout>(R.id.modalActionButton).setBackgroundColor(appColorPrimary.toColorInt())
        findViewById<TextView>(R.id.modalCloseButtonText).setTextColor(appColorPrimary.toColorInt())

        modalIdentifier = intent.getStringExtra("modalIdentifier") ?: "myLocations"
        setupModal()

        // The window takes the pixel width and height that defaultDisplay reports, so the modal
        // covers the whole display.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        //Make window full screen
        window.setLayout(width, height)

        findViewById<ConstraintLayout>(R.id.modalCloseButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    private fun setupModal() {
        if (modalIdentifier == "myLocations") {
            findViewById<TextView>(R.id.headerText).text = getString(R.string.myLocations_header_text)
            findViewById<TextView>(R.id.upperText).text = getString(R.string.myLocations_upper_text)
            findViewById<TextView>(R.id.lowerText).text = getString(R.string.myLocations_lower_text)
            findViewById<TextView>(R.id.modalActionButtonText).text = getString(R.string.myLocations_actionButton_text)
            findViewById<TextView>(R.id.modalCloseButtonText).text = getString(R.string.myLocations_closeButton_text)
            // The action opens MyLocationsActivity and then finishes the modal, so Back from that
            // screen does not return here.
            findViewById<ConstraintLayout>(R.id.modalActionButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val locationsIntent = Intent(this@ModalActivity, MyLocationsActivity::class.java)
                    ContextCompat.startActivity(this@ModalActivity, locationsIntent, null)
                    this@ModalActivity.finish()
                }
            })
        }
    }
}
