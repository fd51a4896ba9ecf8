/*
 * Turns a list of emergency buttons into `cell_emergency_button` rows, each showing the button's
 * name and an optional icon. Tapping a row sends a local broadcast with action
 * "emergency-button-selected" carrying the button's id and name. Whatever component registers a
 * receiver for that action reacts to the choice. The adapter never handles the selection itself.
 * The stored context is used only to reach LocalBroadcastManager.
 */
package com.melrorel.campusshield.features

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.shared.models.EmergencyButtonModel
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

class EmergencyButtonAdapter(private val myDataset: List<EmergencyButtonModel>, private val context: Context) : RecyclerView.Adapter<EmergencyButtonAdapter.MyViewHolder>() {
    /**
     * The holder keeps only the root layout; child views are looked up by id on every bind.
     */
    class MyViewHolder(val constraintLayout: ConstraintLayout) : RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder {
        val constraintLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_emergency_button, parent, false) as ConstraintLayout
        return MyViewHolder(constraintLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val button = myDataset[position]

        holder.constraintLayout.findViewById<TextView>(R.id.buttonText).also{
            it.text = button.name
        }
        /* A recycled row drops the icon it showed, and any load still running for it */
        Picasso.get().cancelRequest(holder.constraintLayout.findViewById<ImageView>(R.id.buttonImage))
        holder.constraintLayout.findViewById<ImageView>(R.id.buttonImage).setImageDrawable(null)
        /* Get icons and load images if not empty */
        button.icon?.run{
            if(!isNullOrBlank()){
                // NO_CACHE and NO_STORE make Picasso neither read from nor write to its disk
                // cache, so each bind fetches the icon from the network again.
                Picasso.get().load(this).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(holder.constraintLayout.findViewById<ImageView>(R.id.buttonImage))
            }
        }
        holder.constraintLayout.also{
            it.setOnClickListener{
                // Receivers must register for exactly this action string to get the selection.
                var intent = Intent("emergency-button-selected")
                intent.putExtra("buttonId", button.id)
                intent.putExtra("buttonName", button.name)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    override fun getItemCount() = myDataset.size
}
