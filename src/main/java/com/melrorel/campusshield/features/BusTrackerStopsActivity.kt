/*
 * Shows the stops of one bus route in a list. onCreate reads the label and route id from the
 * intent extras and builds the adapter over the activity's own `busStops` list. It styles the
 * header, wires the back button and RecyclerView, and only then calls getStops. getStops fetches
 * the route's stops on a main-thread coroutine, appends them to that same list and notifies the
 * adapter. onResume reloads the institution logo from shared preferences each time the screen
 * returns.
 */
package com.melrorel.campusshield.features

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.dataAdapters.BusStopAdapter
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.models.BusStop
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BusTrackerStopsActivity : AppCompatActivity() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView

    private var featureLabel: String = "Bus Tracker"
    private var routeId: Int? = null
    val apiService = MelroRelApiService.melroRelApi
    private var busStops = mutableListOf<BusStop>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus_tracker_stops)

        this.intent.extras?.let{
            featureLabel = it.getString("featureLabel") ?: featureLabel
            // Bundle.getInt returns 0 for a missing key, so once any extras exist routeId becomes
            // 0 rather than null; it stays null only when the intent carries no extras.
            routeId = it.getInt("routeId")
        }

        val colorPrimary = AppColors(this).appColorPrimary
        viewManager = LinearLayoutManager(this)
        // The adapter is handed the same `busStops` list object that getStops later appends to,
        // which is why getStops only calls notifyDataSetChanged instead of building a new adapter.
        viewAdapter = BusStopAdapter(busStops, featureLabel)

        /* Set texts and colors */
        val headerLabel: TextView = findViewById(R.id.busTrackerLabel)
        headerLabel.text = featureLabel
        findViewById<ConstraintLayout>(R.id.headerBusTracker).also {
            it.setBackgroundColor(Color.parseColor(colorPrimary))
        }

        /* If RTL, change back button to a forward facing icon (pointing to the right) */
        if(resources.getBoolean(R.bool.is_right_to_left)) {
            val backArrow: TextView = findViewById(R.id.backToTracker)
            backArrow.text = getString(R.string.fa_chevron_right)
        }

        /* Back button */
        val backButton: TextView = findViewById(R.id.backToTracker)
        backButton.setOnClickListener{
            this@BusTrackerStopsActivity.finish()
        }

        recyclerView = findViewById<RecyclerView>(R.id.busRouteRecycler).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }
        getStops()
    }

    private fun getStops() {
        // Launching on Dispatchers.Main keeps the list mutation and the adapter notification on
        // the UI thread, while await suspends without blocking it.
        GlobalScope.launch(Dispatchers.Main) {
            // Without a route id nothing is requested and the list stays empty.
            routeId ?: return@launch
            val busStops = ApiResultHandler().safeApiCall(call = { apiService.getBusStopsAsync(routeId = routeId!!).await() }, "Error getting bus tracker routes")

            // A null or empty result returns early and leaves the list and adapter untouched.
            if (busStops == null || busStops.isEmpty()){
                return@launch
            }

            // The local `busStops` shadows the field, so the field is reached through the activity
            // reference. Items are appended, so another call would add the stops a second time.
            busStops.forEach {
                this@BusTrackerStopsActivity.busStops.add(it)
            }
            viewAdapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()

        /* Logo */
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The default of "" makes a missing key count as blank, so no load is attempted and the
        // header image view is left alone.
        val logoUrl: String? = sharedPref.getString(getString(R.string.institution_logo_url), "")
        if(!logoUrl.isNullOrBlank()) {
            Picasso.get()
                .load(logoUrl)
                .into(findViewById<ImageView>(R.id.headerLogo))
        }
    }
}
