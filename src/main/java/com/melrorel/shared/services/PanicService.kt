/*
 * Runs an Android foreground service that raises a panic alert. It opens a SignalR hub connection,
 * reads the device location and asks the server for a geofence check, then sends a single
 * "MobilePanic" message once both the connection and a location are ready. The hub's "PanicResult"
 * reply either switches on location tracking and image streaming, or ends the service through the
 * failure path. Timers stop the wait for a location after five seconds and declare failure after
 * six if no success has arrived. State that other code reads or writes (hub connection, session
 * id, panic type, active flag, image bytes) lives on the companion instance, and onDestroy resets
 * it so the next start begins fresh.
 */
package com.melrorel.shared.services

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.media.RingtoneManager
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnSuccessListener
import com.microsoft.signalr.HubConnectionState
import com.melrorel.shared.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.R
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.Wifi
import com.melrorel.shared.models.GeofenceChecker
import com.melrorel.shared.models.GeofenceResponse
import com.melrorel.shared.models.Panic
import com.melrorel.shared.models.Tracker
import com.squareup.moshi.Moshi

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

class PanicService : Service() {
    companion object {
        /**
         * A separately constructed PanicService, not the object Android starts, so any field
         * reached through instance is shared state rather than state of the running service.
         */
        val instance: PanicService = PanicService()
    }

    val ONGOING_NOTIFICATION_ID = 1000
    val TRACKER_DESIRED_INTERVAL = 5000L
    val TRACKER_FASTEST_INTERVAL = 3000L
    /**
     * This is in milliseconds but is only used to derive a loop count in checkConnectionStatus:
     * 4500 / 1000 * 2 = 8 with integer division.
     */
    val SIGNAL_R_CONNECT_TIMEOUT = 4500
    val LOCATION_ATTEMPT_TIMEOUT = 3000L
    /**
     * After this delay the service stops waiting for location and lets the panic go out with
     * whatever coordinates it holds.
     */
    val PANIC_TIMER_TIMEOUT = 5000L
    /**
     * Kept one second longer than PANIC_TIMER_TIMEOUT, so a panic forced out at five seconds still
     * has about one second to be confirmed before this timer declares failure.
     */
    val FALLBACK_TIMER_TIMEOUT = 6000L


    /**
     * This must be built by createLocationCallBack before createLocationRequest runs, because the
     * settings success listener passes it to requestLocationUpdates.
     */
    lateinit var locationCallback: LocationCallback
    private var panicTimer: CountDownTimer? = null
    private var fallbackTimer: CountDownTimer? = null
    private var streamingTimer: CountDownTimer? = null
    var sessionId: String? = null
    /**
     * This holds the last image string pushed to the hub, so the streaming timer sends each new
     * value only once.
     */
    var bytesSent: String? = null
    /**
     * This is one of the two gates checked by attemptPanicToHub. checkConnectionStatus sets it
     * once the hub reports CONNECTED.
     */
    private var hasConnected: Boolean = false
    private var signalRService: SignalRService = SignalRService("mass")
    /**
     * With this counter, checkLocation retries the geofence check at most once.
     */
    private var locationAttempts: Int = 0
    private val apiService = MelroRelApiService.melroRelApi
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var locationRequest: LocationRequest
    lateinit var settingsClient: SettingsClient
    /**
     * A value of 0.0 means no fix. checkLocation skips geocoding unless both coordinates are
     * non-zero.
     */
    var lastKnownLng: Double = 0.0
    var lastKnownLat: Double = 0.0
    /**
     * Location updates are ignored until the hub returns a successful PanicResult, so tracker
     * uploads only start for an accepted panic.
     */
    var hasConfirmedGeofence: Boolean = false
    /**
     * This is the second gate for attemptPanicToHub. It is set after the geofence check finishes,
     * or by the panic timer.
     */
    private var hasReceivedLocation: Boolean = false
    /**
     * Both accuracy fields are filled from the same Location.accuracy value.
     */
    var verticalAccuracy = 0.00f
    var horizontalAccuracy = 0.00f
    /**
     * These are image data written by other code through instance. The streaming timer forwards
     * them to the hub whenever they change.
     */
    var bytes: String? = null
    /**
     * The hub success handler sets this. The panic and fallback timers skip their actions while it
     * is true.
     */
    var isPanicActive: Boolean = false
    var bssid: String = ""


    var email = ""
    private var device: String = "phone"
    var address: String? = null
    /**
     * This ensures the panic is sent at most once, even though several paths call
     * attemptPanicToHub.
     */
    private var hasAttemptedPanic: Boolean = false


    // Emergency info
    private var institutionId: Int? = null
    /**
     * When true and this is not a local assist, the dispatch number from the hub is ignored in
     * favour of localEmergencyNumber.
     */
    private var directTo911: Boolean = false
    private var localEmergencyNumber: String = "911"


    /**
     * The default is 3, and resetService restores it. A value of 5 marks a local assist, and 1
     * adds "sound-panic" broadcasts on success and failure.
     */
    var panicType: Int = 3
    private var isLocalAssist: Boolean = false
    private var localAssistFallbackNumber: String? = null
    private var emergencyType: String? = null
    /**
     * This is a no-op until onStartCommand points it at archivePanic, which lets other code
     * archive the panic through instance.
     */
    var archiveListener: () -> Unit = {}


    /**
     * Binding is not supported. The service is driven only by start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        Timber.tag(PanicService::class.java.simpleName)
        return null
    }

    /**
     * This sets everything up in order: hub connection and listeners first, then settings and
     * extras, the foreground notification, location, the connection poll, timers and broadcasts.
     * START_STICKY asks the system to restart the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The connection is opened before the listeners are registered and before the poll in
        // checkConnectionStatus starts.
        instance.signalRService.openConnection()
        setListenersForHub()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Institution settings are stored as a serialized string and read through Store. If
        // nothing is stored, the empty string "" is passed to the deserializer.
        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val institutionSettings = sharedPref?.getString(getString(R.string.institution_settings), "")
        var store = Store()
         val instSettings = store.deserializeInstitutionSettings(institutionSettings)
        institutionId = sharedPref.getInt(getString(R.string.institution_id), 0)
        directTo911 = instSettings.directTo911
        localEmergencyNumber = instSettings.localEmergencyNumber ?: "911"
        localAssistFallbackNumber = instSettings.localAssistFallbackNumber
        // If the intent or its extras are missing, the current panicType is kept.
        instance.panicType = intent?.extras?.getInt("panicType") ?: panicType
        emergencyType = intent?.extras?.getString("emergencyType")
        device = intent?.extras?.getString("device") ?: "phone"
        isLocalAssist = instance.panicType ==  5


        try {
            // The foreground notification is only posted on API 26 and above, and only for the
            // "phone" or "watch" device values. Any exception is logged and setup continues.
            if (Build.VERSION.SDK_INT >= 26) {
                if (device == "phone"){
                    setForegroundPhoneNotification()

                }
                else if (device == "watch") {
                    setForegroundWatchNotification()
                }
            }
        }
        catch(ex: Exception){
            Timber.e("Failed to start foreground panic service/set notification")
        }
        // The callback has to exist before createLocationRequest can register it for updates.
        createLocationCallBack()
        createLocationRequest()
        checkLocation()
        // The connection poll runs in a coroutine because it waits with delay between checks.
        GlobalScope.launch {
            checkConnectionStatus()
        }
        // Both timers start here, when the service starts, so their five- and six-second limits
        // count from the panic start.
        setMaxTimers()
        setStreamingTimer()
        // This tells listeners that a panic is now active. archivePanic and failedPanic later send
        // the same action with false.
        val updatePanicList = Intent("update-active-panic")
        updatePanicList.putExtra("activePanic", true)
        sendBroadcast(updatePanicList)
        updatePanicWidget()
        instance.archiveListener = {archivePanic()}

        return START_STICKY
    }

    /**
     * Registers hub handlers on the current SignalRService. resetService replaces that object, so
     * these handlers only serve this run.
     */
    private fun setListenersForHub() {
        instance.signalRService.hubConnection.on("PanicResult",
                { shouldStartTracker, dispatchNumber, session ->
            Timber.d("Should start tracker: $shouldStartTracker, Dispatch Number: ${dispatchNumber ?: localEmergencyNumber}, Session: $session")
            // Choosing the number to dial works like this. With directTo911 on and no local
            // assist, the hub number is dropped. A null number then falls back to
            // localAssistFallbackNumber for local assist, or to localEmergencyNumber otherwise.
            // For example, with directTo911 on, dispatch "555" and emergency "911", the result is
            // "911".
            val defaultPhoneNumber = (if (directTo911 && !isLocalAssist) null else dispatchNumber) ?: if (isLocalAssist) localAssistFallbackNumber else localEmergencyNumber
            // failReason is always "outsideGeofence" on this path. The shouldStartTracker flag
            // tells receivers whether the panic actually succeeded.
            broadcastPanicResponse(defaultPhoneNumber, shouldStartTracker == "true", failReason = "outsideGeofence")
            instance.sessionId = session
            // The hub sends this flag as the string "true", not as a boolean.
            if (shouldStartTracker == "true") {
                hasConfirmedGeofence = true
                instance.isPanicActive = true
                if(instance.panicType == 1){
                    val intent =  Intent("sound-panic")
                    intent.putExtra("isSuccess", true)
                    intent.putExtra("isTesting", false)
                    this.sendBroadcast(intent)
                }
            } else {
                // Any other value ends the panic through the failure notification and stopSelf.
                failedPanic()
            }
        }, String::class.java, String::class.java, String::class.java)

        // The archive request only acts when it names the current session, so messages for other
        // sessions are ignored.
        instance.signalRService.hubConnection.on("ArchivePanic", { panicSessionId: String ->
            if(instance.sessionId == panicSessionId){
                archivePanic()
            }
        }, String::class.java)
    }

    /**
     * Ends a confirmed panic. It broadcasts that the panic is inactive and archived, refreshes the
     * widget, then stops the service, which leads through onDestroy to resetService.
     */
    fun archivePanic(){
        val updatePanicList = Intent("update-active-panic")
        updatePanicList.putExtra("activePanic", false)
        sendBroadcast(updatePanicList)
        instance.isPanicActive = false
        broadcastArchiveEvent()
        updatePanicWidget()
        stopSelf()
    }


    /**
     * Polls the hub state every 500 ms. On connect, it marks the connection gate and tries the
     * panic. After more than 8 checks (about 4.5 seconds in total), it reports a "signalRTimeout"
     * failure.
     */
    suspend fun checkConnectionStatus(){
        var loopCount = 0
        while(true){

            val hasConnected = instance.signalRService.hubConnection.connectionState == HubConnectionState.CONNECTED
            if(hasConnected) {
                this.hasConnected = true
                attemptPanicToHub()
                break
            }
            else if(loopCount > SIGNAL_R_CONNECT_TIMEOUT /1000 * 2){
                broadcastPanicResponse(if(isLocalAssist) localAssistFallbackNumber else localEmergencyNumber, false, failReason = "signalRTimeout")
                Timber.e("Failed panic due to signalR timeout")
                failedPanic()
                break
            }
            loopCount++
            delay(500)
        }
    }

    /**
     * Two one-shot timers with unused ticks. At five seconds the location gate is forced open. At
     * six seconds, if no success has arrived, the panic fails with reason "timeout".
     */
    private fun setMaxTimers(){
        panicTimer = object : CountDownTimer(PANIC_TIMER_TIMEOUT, 1000){
            override fun onFinish() {
                // This forces hasReceivedLocation, so a slow or failing geofence check cannot hold
                // the panic back, although the hub connection is still required.
                if(!instance.isPanicActive) {
                    hasReceivedLocation = true
                    attemptPanicToHub()
                }
            }
            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()

        fallbackTimer = object : CountDownTimer(FALLBACK_TIMER_TIMEOUT, 1000){
            override fun onFinish() {
                if(!instance.isPanicActive){
                    broadcastPanicResponse(if(isLocalAssist) localAssistFallbackNumber else localEmergencyNumber, false, failReason = "timeout")
                    Timber.d("Failed panic due to fallback Timer")
                    failedPanic()
                }
            }
            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }

    /**
     * Cancels any earlier timer before starting a new one, so only one streaming loop runs at a
     * time.
     */
    private fun setStreamingTimer(){
        streamingTimer?.cancel()
        // The stream lasts at most one hour. It checks for new image data every 100 ms, and when
        // the hour ends it broadcasts the end of the video stream.
        streamingTimer = object : CountDownTimer(3600000, 100){
            override fun onFinish() {
                broadcastEndStream()
            }
            override fun onTick(millisUntilFinished: Long) {
                // bytesSent is compared by string value, so an unchanged frame is not sent again.
                if(instance.bytes != null && bytesSent != instance.bytes){
                    try {
                        if (instance.signalRService.hubConnection.connectionState == HubConnectionState.CONNECTED) {
                            instance.signalRService.hubConnection.send("MobileImage", instance.sessionId, instance.bytes!!, 0)
                            // The frame is recorded as sent only after send returns. If it throws,
                            // the same frame is tried again on the next tick.
                            bytesSent = instance.bytes!!
                        } else instance.signalRService.openConnection()
                    } catch (ex: Exception) {
                    }
                }
            }
        }.start()

    }

    /**
     * Reads the last known location, which gives 0.0 coordinates and 0 accuracy when it is null.
     * It then checks the geofence. If the result is negative and no retry has happened yet, it
     * waits three seconds and runs again. Otherwise it opens the location gate, so the panic goes
     * ahead even outside the geofence.
     */
    @SuppressLint("MissingPermission")
    fun checkLocation() {
        fusedLocationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                lastKnownLat = location?.latitude ?: 0.0
                lastKnownLng = location?.longitude ?: 0.0
                Timber.d("Check Location: ${location?.latitude} ${location?.longitude} ${location?.accuracy}")
                verticalAccuracy = location?.accuracy ?: 0.000F
                horizontalAccuracy = location?.accuracy ?: 0.000F
                // Geocoding runs in its own coroutine, so the address may only arrive after the
                // panic has been sent.
                if(lastKnownLat != 0.0 && lastKnownLng != 0.0) {
                    GlobalScope.launch {
                        getAddressFromGeocoder(lastKnownLat, lastKnownLng)
                    }
                }
                GlobalScope.launch {
                    val response = checkGeoFence(lastKnownLat.toFloat(), lastKnownLng.toFloat(), institutionId ?: 0)
                    val hasEnteredGeofence = response.success
                    // The geofence is checked at most twice: the first try and one retry. After
                    // the retry, the result no longer stops the panic attempt.
                    if(!hasEnteredGeofence && locationAttempts < 1) {
                        locationAttempts += 1
                        delay(LOCATION_ATTEMPT_TIMEOUT)
                        checkLocation()
                    }
                    else {
                        hasReceivedLocation = true
                        attemptPanicToHub()
                    }
                }
            }
        })
    }

    /**
     * If the API call fails or returns nothing, the result is GeofenceResponse(false), so callers
     * always get a response.
     */
    suspend fun checkGeoFence(latitude: Float, longitude: Float, institutionId: Int): GeofenceResponse{
        val checker = GeofenceChecker(institutionId, latitude, longitude)
        val handler = ApiResultHandler()
        val result =
                handler.safeApiCall({ apiService.checkForGeofenceAsync(checker).await() }, "Error Checking Geofences")
        val hasEnteredGeofence = result?.success ?: false
        Timber.d("Did hit geofence: $hasEnteredGeofence")
        return result?: GeofenceResponse(false)
    }

    @Synchronized fun attemptPanicToHub(){
        if (hasConnected && hasReceivedLocation ) {
            // The flag is set before the send. If the send throws, no later call retries it, and
            // the fallback timer then reports failure.
            if (hasAttemptedPanic) return
            hasAttemptedPanic = true
            // User identity is read from preferences at send time, and each value defaults to the
            // empty string "".
            val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            email = sharedPref.getString(getString(R.string.email),"") ?: ""
            val phone = sharedPref.getString(getString(R.string.phone),"")
            val fullName = sharedPref.getString(getString(R.string.full_name),"")
            val securityPin = sharedPref.getString(getString(R.string.secure_pin),"")
            val mobileAuthToken = sharedPref.getString(getString(R.string.mobile_auth_token),"")
            val uuid = sharedPref.getString(getString(R.string.uuid),"")
            val wifi = Wifi(this)
            bssid = wifi.bssid?: ""

                    val panic = Panic(institutionId ?: 0,
                            lastKnownLng,
                            lastKnownLat,
                            bssid, fullName,
                            email, phone,
                            uuid,
                            securityPin,
                            mobileAuthToken,
                            instance.panicType,
                            emergencyType,
                            horizontalAccuracy,
                            verticalAccuracy
                            )

             // The Panic model is serialized to JSON with Moshi and sent as a single string
             // argument.
             val moshi = Moshi.Builder().build()
             val jsonAdapter= moshi.adapter<Panic>(Panic::class.java)

            val panicJson = jsonAdapter.toJson(panic)
                try {
                    instance.signalRService.hubConnection.send("MobilePanic", panicJson)
                }
                catch(ex: Exception){
                    Timber.e("Exception to panic attempt ${ex.message}")
                }

        }
    }

    /**
     * Requests high-accuracy updates every five seconds, or every three at the fastest. Updates
     * are only registered if the location settings check succeeds.
     */
    fun createLocationRequest() {
        locationRequest = LocationRequest().apply {
            interval = TRACKER_DESIRED_INTERVAL
            fastestInterval = TRACKER_FASTEST_INTERVAL
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        settingsClient = LocationServices.getSettingsClient(this)
        val task = settingsClient.checkLocationSettings(builder.build())

        task.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(response: LocationSettingsResponse) {
                @Suppress("MissingPermission")
                fusedLocationClient.requestLocationUpdates(locationRequest,
                        locationCallback,
                        Looper.getMainLooper())
            }
        })

        // On failure, the error is only logged. A resolvable settings error is recognised but not
        // acted on, so tracking updates are not started.
        task.addOnFailureListener {exception ->
            Timber.e("{PanicService location error} ${exception.message}")
            if(exception is ResolvableApiException) {
            }
        }
    }

    /**
     * Tells the hub to switch streaming on or off for the current session. A send failure is
     * logged and the local timer is still updated.
     */
    fun togglePanicStream(stream: Boolean){
        try {
            instance.signalRService.hubConnection.send("ToggleMobileStreaming", instance.sessionId, stream)
        }
        catch(ex: Exception) {
            Timber.e("Exception sending toggling stream ${ex.message}")
        }

        // Turning streaming on starts a new timer in place of the running one, so the one-hour
        // limit counts again from this point.
        if(!stream)
            streamingTimer?.cancel()
        else setStreamingTimer()

    }

    /**
     * The callback turns each location update into a Tracker upload. It does nothing until the hub
     * has confirmed the panic.
     */
    private fun createLocationCallBack() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if(!hasConfirmedGeofence) return
                if (locationResult != null) {
                    for (location in locationResult.locations) {
                        Timber.d("Panic location Callback: ${location.latitude} ${location.longitude} ${location.accuracy}")
                        lastKnownLat = location.latitude
                        lastKnownLng = location.longitude
                        verticalAccuracy = location.accuracy
                        horizontalAccuracy = location.accuracy
                        // The Wi-Fi BSSID is read again for every location, so each upload
                        // reflects the current access point.
                        bssid = Wifi(context = this@PanicService).bssid?: ""
                        GlobalScope.launch {
                            getAddressFromGeocoder(lastKnownLat, lastKnownLng)
                        }

                        // The address sent here comes from an earlier geocode, because the lookup
                        // started just above runs in its own coroutine. "Undetermined" stands in
                        // when there is no session id.
                        val tracker = Tracker(instance.sessionId ?: "Undetermined", lastKnownLng, lastKnownLat, bssid, "MobilePanic", email, address, horizontalAccuracy, verticalAccuracy)
                        apiService.updateTrackerAsync(tracker)
                    }
                }
            }
        }
    }

    /**
     * Uses a blocking geocoder lookup for one result and formats it as "number street, city,
     * region postcode". Any part that is missing becomes empty. If no result comes back, address
     * keeps its previous value.
     */
    fun getAddressFromGeocoder(lat: Double, long: Double){
        val geocoder: Geocoder

        try {
            Timber.d("Latitude: $lat, Longitude: $long")
            geocoder = Geocoder(this, Locale.getDefault())

            val addresses = geocoder.getFromLocation(lat, long, 1)

            if(addresses?.size == 1) {
                val curLocAddress = addresses[0]
                // For example, the parts "12", "Main St", "Springfield", "IL" and "62701" give "12
                // Main St, Springfield, IL 62701".
                address = if (curLocAddress != null) "${curLocAddress.subThoroughfare ?: ""} ${curLocAddress.thoroughfare ?: ""}, ${curLocAddress.locality ?: ""}, ${curLocAddress.adminArea ?: ""} ${curLocAddress.postalCode ?: ""}" else null

            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the ongoing phone notification and promotes the service to the foreground, with a tap
     * target chosen by class name.
     */
    private fun setForegroundPhoneNotification(){

        val notificationIntent = Intent().setClassName(this, "com.melrorel.campusshield.features.EmergencyActivity")

        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        // The text shows the emergency number when calls go straight to it. A local assist
        // overrides this with its own text below.
        val notificationText = if (directTo911) {
            getString(R.string.direct_to_911, localEmergencyNumber)
        } else {
            getString(R.string.emergency_location_being_shared)
        }

        val notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(
                        getString(
                                if (!isLocalAssist) R.string.emergency_activated else R.string.local_assist
                        )
                )
                .setContentText(
                        if (isLocalAssist) {
                            getString(R.string.local_assist_location_being_shared)
                        } else {
                            notificationText
                        }
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTicker("Ticker")
                .setContentIntent(pendingIntent)
                .setLocalOnly(true).build()

        startForeground(ONGOING_NOTIFICATION_ID, notification)
    }

    /**
     * The watch version uses fixed strings and default priority but shares the phone's
     * notification id, 1000.
     */
    private fun setForegroundWatchNotification(){
        val notificationIntent = Intent().setClassName(this, "com.melrorel.wearable.activities.EmergencyActivity")
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        val notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.emergency_activated))
                .setContentText(getString(R.string.emergency_location_being_shared))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setTicker("Ticker")
                .setContentIntent(pendingIntent)
                .setChannelId(PRIMARY_NOTIFICATION_CHANNEL_ID)
                .setLocalOnly(true)
                .build()

        startForeground(ONGOING_NOTIFICATION_ID, notification)
    }

    /**
     * Ends an unsuccessful panic. It marks the panic inactive, posts an alert under id 7772, sends
     * a failure sound broadcast for panic type 1, refreshes the widget and stops the service.
     */
    private fun failedPanic(){

        Timber.d("Panic Failed")

        val updatePanicList = Intent("update-active-panic")
                updatePanicList.putExtra("activePanic", false)
                this.sendBroadcast(updatePanicList)


        // A local assist without a fallback number gets a generic error. Every other case names
        // the number to call instead.
        if (isLocalAssist &&
                localAssistFallbackNumber == null) {
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.local_assist_error_title))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.local_assist_error_body)))
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setLocalOnly(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)

            val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A fixed id means repeated failures, such as the SignalR timeout followed by the
            // fallback timer, replace one alert instead of stacking.
            notificationManager.notify(7772, builder.build())

        } else {

            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(
                            getString(
                                    if (!isLocalAssist) R.string.emergency_panic else R.string.local_assist
                            )
                    )
                    .setStyle(NotificationCompat.BigTextStyle().bigText(
                                if (!isLocalAssist)
                                    getString(R.string.emergency_no_contact_made, localEmergencyNumber)
                                else
                                    getString(R.string.assist_no_contact_made, localAssistFallbackNumber)
                            )
                    )
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setLocalOnly(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)

            val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(7772, builder.build())
        }
        if(instance.panicType == 1){
            val intent =  Intent("sound-panic")
            intent.putExtra("isSuccess", false)
            intent.putExtra("isTesting", false)
            this.sendBroadcast(intent)
        }
        updatePanicWidget()
        stopSelf()
    }

    /**
     * Carries the number to dial, the success flag, a reason tag and the local-assist flag to any
     * receiver of "panic-response".
     */
    private fun broadcastPanicResponse(dispatchNumber: String?, shouldStartTracker: Boolean, failReason: String){
        val dispatchIntent =  Intent("panic-response")
        dispatchIntent.putExtra("dispatchNumber", dispatchNumber)
        dispatchIntent.putExtra("shouldStartTracker", shouldStartTracker)
        dispatchIntent.putExtra("failReason", failReason)
        dispatchIntent.putExtra("isLocalAssist", isLocalAssist)
        this.sendBroadcast(dispatchIntent)
    }

    private fun broadcastArchiveEvent(){
        val dispatchIntent =  Intent("panic-archived")
        this.sendBroadcast(dispatchIntent)
    }

    private fun broadcastEndStream(){
        val intent =  Intent("end-panic-video-stream")
        this.sendBroadcast(intent)
    }

    private fun updatePanicWidget(){
        val intent =  Intent("update-panic-widget")
        this.sendBroadcast(intent)
    }


    /**
     * Every stop path (archive or failure) reaches here through stopSelf, so cleanup runs exactly
     * at this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        Timber.d("destroy service")
        resetService()
    }

   /**
    * Restores the shared instance defaults and cancels all three timers. It also stops location
    * updates and closes the hub. The lateinit location client means this assumes onStartCommand
    * has already run.
    */
   fun resetService(){
        instance.bytes = null
        instance.sessionId  = null
        instance.isPanicActive = false
        instance.panicType = 3
        panicTimer?.cancel()
        fallbackTimer?.cancel()
        streamingTimer?.cancel()
       fusedLocationClient.removeLocationUpdates(locationCallback)
       instance.signalRService.closeConnection()
       // A fresh SignalRService is created so the next start opens a new connection with newly
       // registered handlers.
       instance.signalRService = SignalRService("mass")
       updatePanicWidget()
   }
}
