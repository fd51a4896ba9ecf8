/*
 * Shows each tip category as a tappable row whose icon is tinted with the supplied color, and
 * tapping a row opens SubmitTipActivity with that category's name, id and the overlay title as
 * extras. The adapter keeps the list reference it was given rather than a copy. Rows therefore
 * follow later additions to that list once the owner calls notifyDataSetChanged.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.SubmitTipActivity
import com.melrorel.shared.models.TipCategory

class TipOverlayAdapter(private val myDataset: List<TipCategory>, private val tipTitle: String, private val primaryColor: String):
    RecyclerView.Adapter<TipOverlayAdapter.MyViewHolder>() {


    /**
     * Holds the inflated row together with the parent's context, which onBindViewHolder uses to
     * resolve the icon string resource.
     */
    class MyViewHolder(val constraintLayout: ConstraintLayout, val context: Context) : RecyclerView.ViewHolder(constraintLayout)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        /**
         * attachToRoot is false because RecyclerView attaches the row itself; the cast throws
         * ClassCastException if the layout's root is not a ConstraintLayout.
         */
        val constraintLayout = LayoutInflater.from(parent.context).inflate(R.layout.cell_with_icon, parent ,false) as ConstraintLayout

        return MyViewHolder(constraintLayout, parent.context)

    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val tipCategory = myDataset[position]

        val cellLabelAddress = holder.constraintLayout.findViewById<TextView>(R.id.addressLabel)
        // The shared row layout has an address label, which tip categories do not use.
        cellLabelAddress.visibility = View.GONE

        val cellLabel = holder.constraintLayout.findViewById<TextView>(R.id.cellLabel)
        cellLabel.text = tipCategory.name


        // Color.parseColor throws IllegalArgumentException unless primaryColor is a parseable
        // color string such as "#1A2B3C".
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).setTextColor(Color.parseColor(primaryColor))

        var tipIcon = holder.constraintLayout.findViewById<TextView>(R.id.cellIcon)

        // Every category currently shows the same icon, whatever its own icon is
        val iconText =  holder.context.getString(when (tipCategory.icon) { else -> R.string.fa_eye })

        tipIcon.text = iconText

        // The listener captures this position's tipCategory, and each rebind of a recycled row
        // replaces it, so a tap always submits the category currently shown.
        holder.constraintLayout.setOnClickListener {
            var submitTipIntent = Intent(it.context, SubmitTipActivity::class.java)
            submitTipIntent.putExtra("categoryName", tipCategory.name)
            submitTipIntent.putExtra("categoryId", tipCategory.id)
            submitTipIntent.putExtra("tipTitle", tipTitle)
            it.context.startActivity(submitTipIntent)
        }

    }


    /**
     * The size is read from the shared list each time, so items added later count once the adapter
     * is notified.
     */
    override fun getItemCount() = myDataset.size

}
