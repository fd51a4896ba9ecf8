package com.melrorel.campusshield.registration

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.shared.models.InstitutionSettings

/**
 * Single-choice list of institutions. A tap writes isSelectedForRegistration straight onto the
 * caller's list items.
 */
class InstitutionAdapter(private val myDataset: List<InstitutionSettings>) :
    RecyclerView.Adapter<InstitutionAdapter.MyViewHolder>() {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    class MyViewHolder(val frameLayout: FrameLayout) : RecyclerView.ViewHolder(frameLayout)
    /**
     * Null means no row is checked yet.
     */
    private var selectedItem : Int? = null

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder {
        // Create a new view.
        val frameLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_check_box, parent, false) as FrameLayout

        return MyViewHolder(frameLayout)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.frameLayout.findViewById<CheckBox>(R.id.institution).apply {
            text = myDataset[position].institutionName
        }
        holder.frameLayout.findViewById<CheckBox>(R.id.institution).apply {
            // Set on every bind because rows are recycled; a reused checkbox would otherwise keep
            // its old state.
            isChecked = position == selectedItem
        }
        holder.frameLayout.setOnClickListener {
            selectedItem = position
            // map is used only for its side effect. Every item sharing the tapped id is flagged
            // and all others are reset to false.
            myDataset.map {
                it.isSelectedForRegistration = it.institutionId == myDataset[position].institutionId
            }
            // A full rebind so the previously checked row clears.
            notifyDataSetChanged()
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size
}
