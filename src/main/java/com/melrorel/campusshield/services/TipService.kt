/*
 * Sends a user's tip to the backend from a background service, optionally after trying to get a
 * device location first. onStartCommand copies the tip fields from the intent extras into fields.
 * Without location it submits at once; with location and fine-location permission it starts
 * location updates and polls the last known location before submitting. submitTip reads the user's
 * identity from shared preferences and awaits the API call. On success it broadcasts the session
 * id, and in either case it stops the service. The location fields it sends are shared between the
 * update callback and the polling loop, all on the main looper.
 */
package com.melrorel.campusshield.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.melrorel.campusshield.R
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.Wifi
import com.melrorel.shared.helpers.isPermissionGranted
import com.melrorel.shared.models.Tip
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TipService : Service(){

val TAG = "Tracker"
private var anonymous = false
private var sendLocation = false
private var attachmentIds = ""
private var categoryId = 0
private var categoryName = "Other"
private var message = ""

/**
 * Retry budget for the location poll: the first poll without a fresh fix sets numAttempts to 1 and
 * waits, and the second poll sees 1 >= 1 and submits, so there is at most one wait.
 */
val attemptThreshold = 1

lateinit var locationCallback :  LocationCallback
private lateinit var fusedLocationClient : FusedLocationProviderClient
private val apiService = MelroRelApiService.melroRelApi

/**
 * Stays 0.0 and is sent as-is if neither the last known location nor an update ever supplies a
 * value.
 */
private var lastKnownLat = 0.0
private var lastKnownLng = 0.0
/**
 * Set only by the update callback, never by lastLocation, so a cached fix alone does not count as
 * fresh.
 */
private var hasRecievedFreshLocation = false
private var numAttempts = 0

    override fun onBind(intent: Intent): IBinder?{
        return null
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // getBoolean and getInt return false or 0 for a missing key, so only a null intent or null
        // extras keeps the earlier value; a missing string key returns null and so keeps it.
        message = intent?.extras?.getString("message") ?: message
        anonymous = intent?.extras?.getBoolean("anonymous") ?: anonymous
        sendLocation = intent?.extras?.getBoolean("sendLocation") ?: sendLocation
        categoryName = intent?.extras?.getString("categoryName") ?: categoryName
        categoryId = intent?.extras?.getInt("categoryId") ?: categoryId
        attachmentIds = intent?.extras?.getString("attachmentIds") ?: attachmentIds

        // Must run before the location steps and onDestroy, which all use this lateinit client.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // A start while an earlier one still gathers location ends that one's updates first.
        if (this::locationCallback.isInitialized) fusedLocationClient.removeLocationUpdates(locationCallback)
        createLocationCallBack()
        // Without permission the tip is still sent, using whatever coordinates the fields already
        // hold.
        if(sendLocation && this.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)){
            createLocationRequest()
            checkLocationAndSubmit()
        }
        else{
            GlobalScope.launch {
            submitTip()
            }
            // This path is not restarted by the system if the process is killed.
            return START_NOT_STICKY
        }

        return START_REDELIVER_INTENT //restart the service with its tip if android kills it due to memory
    }

    /**
     * Reads locationRequest.interval, so createLocationRequest must run first; it then reschedules
     * itself on the main looper until the submit condition holds.
     */
    internal fun checkLocationAndSubmit(){
         fusedLocationClient.lastLocation
                 .addOnSuccessListener { location: Location? ->
                     // the last known location can be null
                     if (location != null) {
                         lastKnownLat = location.latitude
                         lastKnownLng = location.longitude
                     }
                     // Example: no update has arrived and numAttempts is 0, so it increments and
                     // waits 5000 ms; on the next pass numAttempts is 1 and it submits.
                     if (hasRecievedFreshLocation || numAttempts >= attemptThreshold) {
                         GlobalScope.launch {
                             submitTip()
                         }
                     } else {
                         numAttempts++
                         // The retry waits one update interval, so a fresh fix can arrive.
                         Handler(Looper.getMainLooper()).postDelayed({ checkLocationAndSubmit() }, locationRequest.interval)
                     }
                 }
    }

    /**
     * Missing preference ints fall back to 0. The tip carries the current lat/lng fields, whatever
     * the location steps last stored.
     */
    internal suspend fun submitTip(){
         val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

         val institutionId = sharedPref.getInt(getString(R.string.institution_id), 0)
         val email = sharedPref.getString(getString(R.string.email), "") ?: "Unknown"
         val phone = sharedPref.getString(getString(R.string.phone), "") ?: "Unknown"
         val fullName = sharedPref.getString(getString(R.string.full_name), "") ?: "Unknown"
         val authToken = sharedPref.getString(getString(R.string.mobile_auth_token), "") ?: "Unknown"
         val userId = sharedPref.getInt(getString(R.string.user_id), 0)

         // A null bssid is sent as an empty string.
         var bssId = Wifi(this).bssid ?: ""

         val tip = Tip(fullName, email, phone, userId, institutionId, lastKnownLat, lastKnownLng, bssId, message, attachmentIds, categoryId, categoryName, anonymous, sendLocation, authToken)

         val tipCall = apiService.submitTipAsync(tip)

         // The broadcast and the stop below run only after a response arrives; a failed call
         // stops the service without them.
         val tipResponse = try {
             tipCall.await()
         } catch (e: Exception) {
             Log.e(TAG, "Error submitting tip: ${e.message}")
             stopSelf()
             return
         }

         broadcastTipResponse(tipResponse.sessionId)

         stopSelf()
    }

    @SuppressLint("MissingPermission")
    fun createLocationRequest(){
        locationRequest = LocationRequest()

        // Updates every 5000 ms and at most every 3000 ms; the 5000 ms value is also the poll
        // retry delay.
        locationRequest.interval = 5000
        locationRequest.fastestInterval = 3000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        settingsClient = LocationServices.getSettingsClient(this)

        val task = settingsClient.checkLocationSettings(builder.build())

        // Updates start only once the settings check succeeds, while checkLocationAndSubmit is
        // already polling in parallel.
        task.addOnSuccessListener { locationSettingsResponse ->
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    Looper.getMainLooper())
        }

        task.addOnFailureListener { exception ->
            // a resolvable settings failure is not resolved from the service
            if (exception is ResolvableApiException){
            }
        }
    }


     @SuppressLint("MissingPermission")
    lateinit var settingsClient : SettingsClient
     lateinit var locationRequest : LocationRequest

    /**
     * Each location in a batch overwrites the coordinates, so the last one in the list wins.
     */
    private fun createLocationCallBack(){
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return
                for (location in locationResult.locations){
                    Log.d(TAG, "Panic Location Callback: " +location.latitude +" " + location.longitude+" "+ location.accuracy);
                    lastKnownLat = location.latitude
                    lastKnownLng = location.longitude
                    hasRecievedFreshLocation = true
                }
            }
        }
    }

    /**
     * Receivers listening for the "tip-response" action get the session id, which may be null.
     */
    private fun broadcastTipResponse(sessionId: String?){
        val intent = Intent("tip-response")
        intent.putExtra("sessionId", sessionId)
        sendBroadcast(intent)
    }

    /**
     * Relies on onStartCommand having set both lateinit fields.
     */
    override fun onDestroy() {
        super.onDestroy()

        fusedLocationClient.removeLocationUpdates(locationCallback)
    }



}
