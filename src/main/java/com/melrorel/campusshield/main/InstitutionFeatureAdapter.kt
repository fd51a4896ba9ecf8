/*
 * Binds each institution feature to a grid tile and routes taps on that tile. onBindViewHolder
 * colours the tile, picks a glyph from the feature key (replaced by an admin-supplied icon when
 * getFaMap has a match) and attaches a click listener. A tap runs checks in a fixed order. Custom
 * features dial or open a URL. Location features need ACCESS_FINE_LOCATION, then an enabled
 * provider via isGpsDisabled, and timers then need a secure pin. Each failed check shows a dialog
 * and returns. Features that pass go out as a "feature-click" broadcast, and selectedItem, written
 * on tap and read by the delayed provider recheck, is the only mutable state.
 */
package com.melrorel.campusshield.main

import android.Manifest
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.PACKAGE_NAME
import com.melrorel.campusshield.R
import com.melrorel.campusshield.registration.SafetyPinActivity
import com.melrorel.shared.helpers.getFaMap
import com.melrorel.shared.helpers.hasSecurePin
import com.melrorel.shared.helpers.isPermissionGranted
import com.melrorel.shared.helpers.lightenColorBy
import com.melrorel.shared.models.InstitutionFeatures

import timber.log.Timber

/**
 * myDataset is indexed by adapter position, so its order is the tile order. primaryColor is a
 * colour string that toColorInt parses on each bind, and a string that Color.parseColor rejects
 * makes binding throw.
 */
class InstitutionFeatureAdapter(private val myDataset: List<InstitutionFeatures>, private val primaryColor: String) : RecyclerView.Adapter<InstitutionFeatureAdapter.MyViewHolder>() {
    /**
     * Position of the most recently tapped tile. It is null until the first tap and is read only
     * by the delayed provider recheck, which rebinds that tile.
     */
    private var selectedItem: Int? = null
    /**
     * Keeps the inflated cell root and the parent's context; child views are looked up with
     * findViewById on every bind rather than cached here.
     */
    class MyViewHolder(val constraintLayout: ConstraintLayout, val context: Context) : RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        /**
         * attachToRoot is false because RecyclerView attaches the view itself, and the cast
         * requires cell_feature's root to be a ConstraintLayout.
         */
        val constraintLayout = LayoutInflater.from(parent.context).inflate(R.layout.cell_feature, parent, false) as ConstraintLayout
        return MyViewHolder(constraintLayout, parent.context)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val context = holder.context
        val featureItem = myDataset[position]
        val feature = featureItem.feature
        val layout = holder.constraintLayout.findViewById<ConstraintLayout>(R.id.featureBox)
        val image = holder.constraintLayout.findViewById<TextView>(R.id.featureImage)
        val label = holder.constraintLayout.findViewById<TextView>(R.id.featureLabel)
        label.text = featureItem.label
        // A new drawable is made on each bind, so tiles never share one background object whose
        // colour another bind would change.
        val drawable = GradientDrawable()
        drawable.cornerRadius = 10f
        if (featureItem.invertedTileColor) { // if tile color is inverted
            // The lightening amount steps up once per pair of positions because of integer
            // division: positions 0 and 1 pass 0.0, 2 and 3 pass 3.0, and 4 and 5 pass 6.0.
            val tileColor = lightenColorBy(primaryColor.toColorInt(), (position / 2) * 3.0f)
            drawable.setColor(tileColor)
            image.setTextColor(Color.WHITE)
            label.setTextColor(Color.WHITE)
        } else {
            drawable.setColor(Color.WHITE)
            image.setTextColor(primaryColor.toColorInt())
        }
        layout.background = drawable
        // Unknown feature keys keep the circle glyph; localAssist maps to that same glyph
        // explicitly.
        var imageResourceId = R.string.fa_circle // default icon
        when (feature) {
            "custom" -> imageResourceId = if (featureItem.phone != null && featureItem.phone.isNotBlank()) R.string.fa_phone else R.string.fa_browser
            "health" -> imageResourceId = R.string.fa_head_side_brain
            "resource" -> imageResourceId = R.string.fa_folder
            "bus" -> imageResourceId = R.string.fa_bus
            "map" -> imageResourceId = R.string.fa_map
            "tip" -> imageResourceId = R.string.fa_eye
            "timer" -> imageResourceId = R.string.fa_stopwatch
            "localAssist" -> imageResourceId = R.string.fa_circle
            "assessment" -> imageResourceId = R.string.fa_shield_virus
        }
        // This feature-key glyph stays unless the custom-icon lookup below finds a non-blank
        // match.
        image.text = context.getString(imageResourceId)

        //check for / apply cs-admin icon override
        val customIcon = featureItem.icon  //custom icon (font awesome identifier)
        if (!customIcon.isNullOrBlank()) {
            Timber.d("Custom Icon? : ${featureItem.icon}")
            val faIconMap = getFaMap() //map of font awesome identifiers and unicode sequences
            // check if there's a character map available for this icon
            val iconText = faIconMap[customIcon]
            // A custom identifier that is missing from the map, or mapped to a blank string,
            // leaves the feature-key glyph shown.
            if (!iconText.isNullOrBlank()) {
                image.text = iconText // use matching font awesome icon
            }
        }
        // The listener captures position, feature and featureItem from this bind, and a later
        // rebind of the holder replaces it.
        layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                selectedItem = position
                val message = "clicked ${myDataset[position].label}"
                Timber.d(message)
                if (feature == "custom") {
                    // A non-blank phone takes priority over url, so a custom feature that has both
                    // only ever dials.
                    if (featureItem.phone != null && featureItem.phone.isNotBlank()) { // if this custom feature represents a phone number
                        // Without CALL_PHONE granted, the dialer opens straight away; with it
                        // granted, a confirmation dialog showing the label and number comes first.
                        // Both paths use ACTION_DIAL, which fills in the dialer rather than
                        // placing the call.
                        if (!isPermissionGranted(holder.context, Manifest.permission.CALL_PHONE)) {
                            val dial = Intent(Intent.ACTION_DIAL)
                            dial.setData("tel:${featureItem.phone}".toUri())
                            holder.context.startActivity(dial)
                        } else {
                            val builder = AlertDialog.Builder(holder.context)
                            builder.setMessage("${myDataset[position].label}: ${featureItem.phone}").setPositiveButton(
                                holder.context.getString(R.string.dial),
                                DialogInterface.OnClickListener { _, _ ->
                                    val dialIntent = Intent(Intent.ACTION_DIAL)
                                    dialIntent.setData("tel:${featureItem.phone}".toUri())
                                    holder.context.startActivity(dialIntent)
                                }
                            ).setNegativeButton(holder.context.getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> })
                            val dialog = builder.create()
                            // Not cancelable, so only Dial or Cancel closes it.
                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.show()
                        }
                    } else if (featureItem.url != null && featureItem.url.isNotBlank()) { // if this custom feature represents a url
                        val intent = Intent(Intent.ACTION_VIEW, featureItem.url.toUri())
                        holder.context.startActivity(intent)
                    }
                } else { // it is not a custom feature
                    // localAssist is absent from this list, so it skips the permission check but
                    // still gets the provider check below.
                    if (feature == "map" || feature == "bus" || feature == "timer" || feature == "tip") { // if feature requires location
                        if (!isPermissionGranted(holder.context, ACCESS_FINE_LOCATION)) { // if location not authorized
                            AlertDialog.Builder(holder.context).setMessage(holder.context.getString(R.string.error_enable_location)).setPositiveButton(
                                holder.context.getString(R.string.settings),
                                DialogInterface.OnClickListener { _, _ ->
                                    val intent = Intent()
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    // Opens this app's own details screen for PACKAGE_NAME, where
                                    // location can be granted. FLAG_ACTIVITY_NEW_TASK lets the
                                    // intent start from a context that is not an activity.
                                    val uri = Uri.fromParts("package", PACKAGE_NAME, null)
                                    intent.data = uri
                                    ContextCompat.startActivity(holder.context, intent, null)
                                }
                            ).setNegativeButton(holder.context.getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> }).create().apply {
                                setCancelable(false)
                                setCanceledOnTouchOutside(false)
                                show()
                            }
                            // Returning here stops the tap before the provider, pin and broadcast
                            // steps, so the user must tap again after granting.
                            return
                        }
                    }
                    if (feature == "map" || feature == "bus" || feature == "localAssist" || feature == "timer" || feature == "tip") {
                        // The provider check runs only after the permission check has passed, or
                        // was skipped for localAssist.
                        var gpsDisabled = isGpsDisabled(holder.context)
                        if (gpsDisabled) {
                            // Unlike the other dialogs here, this one keeps the default cancelable
                            // behaviour, so Back or a tap outside it also closes it.
                            AlertDialog.Builder(holder.context).setMessage(R.string.error_enable_gps).setPositiveButton(
                                R.string.open_settings,
                                DialogInterface.OnClickListener { _, _ ->
                                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    holder.context.startActivity(intent)
                                    // Wait for 3 seconds and then recheck GPS status
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        gpsDisabled = isGpsDisabled(holder.context)
                                        if (!gpsDisabled) {
                                            notifyItemChanged(selectedItem ?: -1)
                                        }
                                    }, 3000)
                                }
                            ).setNegativeButton(R.string.dismiss, null).show()
                            return  // Exit the function after showing the dialog
                        }
                    }
                    // A timer without a secure pin opens SafetyPinActivity when the user answers
                    // Yes; it sends the feature once the pin is set. No closes the dialog.
                    if (feature == "timer" && !hasSecurePin(holder.context)) {
                        val builder = AlertDialog.Builder(holder.context)
                        builder.setMessage(holder.context.getString(R.string.must_set_secure_pin)).setPositiveButton(
                            holder.context.getString(R.string.yes),
                            DialogInterface.OnClickListener { _, _ ->
                                val intent = Intent(holder.context, SafetyPinActivity::class.java)
                                intent.putExtra("feature", feature)
                                intent.putExtra("featureLabel", featureItem.label)
                                holder.context.startActivity(intent)
                            }
                        ).setNegativeButton(holder.context.getString(R.string.no), DialogInterface.OnClickListener { _, _ -> }).create().apply {
                            setCancelable(false)
                            setCanceledOnTouchOutside(false)
                            show()
                        }
                        return
                    }
                    // Features that pass every check are not opened here. They go out as a
                    // broadcast with action "feature-click", carrying the feature key and the
                    // label as extras.
                    val intent = Intent("feature-click")
                    intent.putExtra("feature", feature)
                    intent.putExtra("featureLabel", featureItem.label)
                    holder.context.sendBroadcast(intent)
                }
            }
        })
    }

    // for gps access
    fun isGpsDisabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false
        // A provider whose check throws counts as off. GPS off with network on gives false, so
        // network location alone counts as enabled.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
        }
        return !gpsEnabled && !networkEnabled // returns true if both gps and network are disabled
    }

    /**
     * One tile per entry in myDataset; an empty list shows no tiles.
     */
    override fun getItemCount() = myDataset.size
}
