/*
 * Binds resource rows by view type. Headers get their category name. Resources get their title, an
 * icon tinted with primaryColor, and a click that opens the first target that is set, in the order
 * url, phone, fileName.
 */
package com.melrorel.campusshield.dataAdapters

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.shared.BASE_URL
import com.melrorel.shared.PATH_TO_RESOURCES
import com.melrorel.shared.models.ResourceModel

/**
 * Row type 0 is a category header, row type 1 a resource. rows is kept by reference: the overlay
 * appends to the same list and then notifies the adapter.
 */
class ResourceListAdapter(private val rows: List<ResourceModel>, private val primaryColor: String) :
    RecyclerView.Adapter<ResourceListAdapter.MyViewHolder>() {

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Any type other than 0 uses the icon cell layout.
     */
    override fun getItemViewType(position: Int) = rows[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layout = if (viewType == 0) R.layout.cell_resource_header else R.layout.cell_with_icon
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val row = rows[position]
        val resource = row.resource
        // A header row binds only the category name and gets no click listener.
        if (row.type == 0 || resource == null) {
            holder.view.findViewById<TextView>(R.id.resourceHeaderLabel).text = row.categoryName
            return
        }
        val context = holder.view.context
        holder.view.findViewById<TextView>(R.id.cellLabel).text = resource.title
        holder.view.findViewById<TextView>(R.id.addressLabel).visibility = View.GONE
        val icon = holder.view.findViewById<TextView>(R.id.cellIcon)
        icon.setTextColor(Color.parseColor(primaryColor))

        // A resource holds a link, a phone number or a file under the server's resource path.
        val intent = when {
            // Blank values are skipped. For example, a url made only of spaces falls through to
            // the phone number, and a resource with both url and phone opens the url.
            !resource.url.isNullOrBlank() -> Intent(Intent.ACTION_VIEW, Uri.parse(resource.url))
            !resource.phone.isNullOrBlank() -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:${resource.phone}"))
            // The file link is BASE_URL, PATH_TO_RESOURCES and fileName joined as given, with no
            // separator added.
            !resource.fileName.isNullOrBlank() -> Intent(Intent.ACTION_VIEW, Uri.parse(BASE_URL + PATH_TO_RESOURCES + resource.fileName))
            else -> null
        }
        // Only a phone number gets the phone glyph. Links, files and rows with no target all get
        // the folder glyph.
        icon.text = context.getString(if (intent?.action == Intent.ACTION_DIAL) R.string.fa_phone else R.string.fa_folder)
        // The listener is set on every bind, replacing a recycled row's old one. With no target, a
        // tap does nothing.
        holder.view.setOnClickListener {
            intent?.let { context.startActivity(it) }
        }
    }

    override fun getItemCount() = rows.size
}
