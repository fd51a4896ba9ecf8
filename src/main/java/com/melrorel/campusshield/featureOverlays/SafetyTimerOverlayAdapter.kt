package com.melrorel.campusshield.featureOverlays

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.shared.models.SafetyContact

/**
 * One checkbox row per contact. Checking a row marks the contact in the fragment's own list, which
 * the start button then reads.
 */
class SafetyTimerOverlayAdapter(private val contacts: MutableList<SafetyContact>, private val primaryColor: String) :
    RecyclerView.Adapter<SafetyTimerOverlayAdapter.MyViewHolder>() {

    class MyViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val checkBox = LayoutInflater.from(parent.context).inflate(R.layout.cell_safety_contact, parent, false) as CheckBox
        checkBox.buttonTintList = ColorStateList.valueOf(Color.parseColor(primaryColor))
        return MyViewHolder(checkBox)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val contact = contacts[position]
        // The listener is cleared first so that setting a recycled row's state does not mark the
        // contact it showed before.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = contact.fullName
        holder.checkBox.isChecked = contact.hasBeenChecked
        holder.checkBox.setOnCheckedChangeListener { _, isChecked -> contact.hasBeenChecked = isChecked }
    }

    override fun getItemCount() = contacts.size
}
