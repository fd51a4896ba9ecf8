/*
 * Binds each UserAction's icon and label into a cell and, on a tap, acts on its action string.
 * "viewBadge" sends a broadcast, "securePin" opens SafetyPinActivity, and "myLocations" opens
 * MyLocationsActivity or an explanatory modal. The locations choice depends on a flag the owner
 * sets through setHasUserSetLocations. Any other action string does nothing when tapped.
 */
package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.accesspoints.MyLocationsActivity
import com.melrorel.campusshield.registration.SafetyPinActivity

/**
 * The actions scroller of the home screen. myDataset is kept by reference, as HomeFragment refills
 * the same list and then notifies.
 */
class UserActionAdapter(private val myDataset: List<UserAction>, private val primaryColor: String) : RecyclerView.Adapter<UserActionAdapter.MyViewHolder>() {
    /**
     * Read when the cell is tapped, not when it is bound, so a change takes effect without
     * rebinding.
     */
    private var hasUserSetLocations = false

    /**
     * Keeps the parent's context so the click handler can start activities and send broadcasts.
     */
    class MyViewHolder(val constraintLayout: ConstraintLayout, val context: Context) : RecyclerView.ViewHolder(constraintLayout)

    fun setHasUserSetLocations(hasLocations: Boolean) {
        hasUserSetLocations = hasLocations
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val constraintLayout = LayoutInflater.from(parent.context).inflate(R.layout.cell_user_action, parent, false) as ConstraintLayout
        return MyViewHolder(constraintLayout, parent.context)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val userAction = myDataset[position]
        holder.constraintLayout.findViewById<TextView>(R.id.actionIcon).text = userAction.icon
        holder.constraintLayout.findViewById<TextView>(R.id.actionLabel).text = userAction.label
        holder.constraintLayout.setOnClickListener {
            val context = holder.context
            when (userAction.action) {
                "viewBadge" -> {
                    // Carries only the feature name; whatever receives "assessment-feature-click"
                    // decides what to show.
                    val intent = Intent("assessment-feature-click")
                    intent.putExtra("feature", "viewBadge")
                    context.sendBroadcast(intent)
                }
                "securePin" -> context.startActivity(Intent(context, SafetyPinActivity::class.java))
                "myLocations" -> {
                    // Without stored locations the user first sees the modal explaining them.
                    if (hasUserSetLocations) {
                        context.startActivity(Intent(context, MyLocationsActivity::class.java))
                    } else {
                        val intent = Intent(context, ModalActivity::class.java)
                        intent.putExtra("modalIdentifier", "myLocations")
                        context.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Follows the shared list's current size, so the owner must notify after changing that list.
     */
    override fun getItemCount() = myDataset.size
}
