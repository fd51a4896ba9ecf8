/*
 * Shows the user's points of interest from the server in a RecyclerView and lets the user add or
 * delete them. The locations list is the adapter's only data. loadLocations replaces its contents
 * with each server response and notifies the adapter. addCurrentLocation and deleteLocation call
 * loadLocations again only after the server reports success. Every server call runs in a
 * main-dispatcher coroutine through ApiResultHandler.safeApiCall.
 */
package com.melrorel.campusshield.accesspoints

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.models.PointOfInterest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The user's points of interest: lists them, adds the current position under a name and deletes
 * one. Every change is sent to the server and the list is then fetched again.
 */
class MyLocationsActivity : AppCompatActivity() {
    private val apiService = MelroRelApiService.melroRelApi
    /**
     * Shared with LocationAdapter, which reads it by position. Only loadLocations changes it.
     */
    private val locations: MutableList<PointOfInterest> = mutableListOf()
    /**
     * LocationAdapter is an inner class, so it reads this activity's locations and calls its
     * deleteLocation.
     */
    private val viewAdapter = LocationAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_locations)
        val primaryColor = Color.parseColor(AppColors(this).appColorPrimary)
        findViewById<ConstraintLayout>(R.id.myLocationsHeader).setBackgroundColor(primaryColor)
        findViewById<TextView>(R.id.closeMyLocations).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.locationsRecycler).apply {
            layoutManager = LinearLayoutManager(this@MyLocationsActivity)
            adapter = viewAdapter
        }
        val addButton = findViewById<Button>(R.id.addLocationButton)
        addButton.setBackgroundColor(primaryColor)
        addButton.setOnClickListener { addCurrentLocation() }

        // Runs once per creation. Later refreshes come only from successful adds and deletes.
        loadLocations()
    }

    private fun loadLocations() {
        GlobalScope.launch(Dispatchers.Main) {
            val response = ApiResultHandler().safeApiCall(
                call = { apiService.getUserPointsOfInterestAsync().await() },
                errorMessage = "Error getting points of interest"
            )
            // A null response keeps the current rows. A non-null one, even an empty list, replaces
            // them all.
            if (response != null) {
                locations.clear()
                locations.addAll(response)
                // notifyDataSetChanged rebinds every row, since the whole list may have changed.
                viewAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The last position known to the GPS provider, else the network provider, is stored under the
     * typed name. Without any known position nothing is sent.
     */
    @SuppressLint("MissingPermission")
    private fun addCurrentLocation() {
        // The activity must hold a location permission when this runs, or getLastKnownLocation
        // throws SecurityException. The annotation only silences the lint check.
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (location == null) {
            Toast.makeText(this, getString(R.string.location_unavailable), Toast.LENGTH_LONG).show()
            return
        }
        val nameField = findViewById<EditText>(R.id.locationName)
        // The name is taken as typed, with no trimming and no check for a blank value.
        val poi = PointOfInterest(name = nameField.text.toString(), latitude = location.latitude, longitude = location.longitude)
        GlobalScope.launch(Dispatchers.Main) {
            val response = ApiResultHandler().safeApiCall(
                call = { apiService.insertPointOfInterest(poi).await() },
                errorMessage = "Error adding point of interest"
            )
            // The field is cleared only on success, so a failed add keeps the typed name for
            // another try.
            if (response != null && response.success) {
                nameField.text.clear()
                loadLocations()
            }
        }
    }

    private fun deleteLocation(poi: PointOfInterest) {
        GlobalScope.launch(Dispatchers.Main) {
            val response = ApiResultHandler().safeApiCall(
                call = { apiService.deletePointOfInterestAsync(poi).await() },
                errorMessage = "Error deleting point of interest"
            )
            // On failure the row stays as it is until the next successful load.
            if (response != null && response.success) {
                loadLocations()
            }
        }
    }

    inner class LocationAdapter : RecyclerView.Adapter<LocationAdapter.MyViewHolder>() {
        inner class MyViewHolder(val constraintLayout: ConstraintLayout) : RecyclerView.ViewHolder(constraintLayout)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_location, parent, false) as ConstraintLayout)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // poi is captured at bind time, so each row's delete button removes the point that row
            // showed when it was bound.
            val poi = locations[position]
            holder.constraintLayout.findViewById<TextView>(R.id.locationLabel).text = poi.name
            holder.constraintLayout.findViewById<TextView>(R.id.deleteLocation).setOnClickListener { deleteLocation(poi) }
        }

        override fun getItemCount() = locations.size
    }
}
