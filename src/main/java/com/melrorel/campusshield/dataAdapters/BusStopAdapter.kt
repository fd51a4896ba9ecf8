package com.melrorel.campusshield.dataAdapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.shared.models.BusStop

/**
 * stops is kept by reference: BusTrackerStopsActivity appends to the same list and then notifies
 * the adapter. featureLabel is accepted as the caller passes it; the rows show only the stop.
 */
class BusStopAdapter(private val stops: List<BusStop>, featureLabel: String) :
    RecyclerView.Adapter<BusStopAdapter.MyViewHolder>() {

    class MyViewHolder(val constraintLayout: ConstraintLayout) : RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val constraintLayout = LayoutInflater.from(parent.context).inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout
        return MyViewHolder(constraintLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).setText(R.string.fa_bus)
        holder.constraintLayout.findViewById<TextView>(R.id.cellLabel).text = stops[position].name
        holder.constraintLayout.findViewById<TextView>(R.id.addressLabel).visibility = View.GONE
    }

    override fun getItemCount() = stops.size
}
