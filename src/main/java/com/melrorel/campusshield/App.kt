/*
 * Sets up the application process. It initializes date-time support and both Flic button
 * libraries, starts or stops a foreground Bluetooth service as the adapter turns on and off,
 * migrates a legacy login, refreshes institution settings from the API, and registers four
 * non-exported receivers that let other components set panic state, play alert sounds, refresh the
 * widget and schedule notifications. As an activity lifecycle callback it pulls
 * SafetyTimerActivity or EmergencyActivity back to the front while a timer or panic is active.
 * Shared state lives in public flags on the single instance, reached through applicationContext(),
 * and in the private preferences file that several methods read and write.
 */
package com.melrorel.campusshield

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.multidex.MultiDexApplication

import com.google.firebase.FirebaseApp
import com.jakewharton.threetenabp.AndroidThreeTen
import com.melrorel.campusshield.bluetooth.BpbFailTest
import com.melrorel.campusshield.bluetooth.BpbScanner
import com.melrorel.campusshield.bluetooth.BpbSuccessTest
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.features.SafetyTimerActivity
import com.melrorel.campusshield.helpers.NotificationPublisher
import com.melrorel.campusshield.services.BluetoothService
import com.melrorel.shared.PATH_TO_HEADER_LOGO
import com.melrorel.shared.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.shared.PRIORITY_NOTIFICATION_CHANNEL_ID
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.contactExists
import com.melrorel.shared.helpers.getContactPhoneNumbers
import com.melrorel.shared.helpers.insertContact
import com.melrorel.shared.helpers.isAppOnForeground
import com.melrorel.shared.helpers.isPermissionGranted
import com.melrorel.shared.helpers.updateContact
import com.melrorel.shared.models.CheckInParams
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.services.PanicService

import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager
import io.flic.poiclib.FlicManagerListener

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Application subclass that also receives every activity's lifecycle events, because onCreate
 * registers it with registerActivityLifecycleCallbacks.
 */
class App : MultiDexApplication(), Application.ActivityLifecycleCallbacks {

    /**
     * Stores the instance at construction, before onCreate runs, so applicationContext() works
     * from the first callback onward; the cast in applicationContext() throws if it is called
     * before this object exists.
     */
    init {
        instance = this
    }

    val ONGOING_NOTIFICATION_ID = 1000
    /**
     * Written by the "update-active-panic" receiver and read by onActivityResumed and launchPanic.
     */
    var activePanic = false
    /**
     * Read by onActivityResumed to send the user back to SafetyTimerActivity whenever another
     * activity comes to the front.
     */
    var activeSafetyTimer = false
    /**
     * True only while one of the three Bpb scanner/test activities is resumed; every pause clears
     * it.
     */
    var isBluetoothTutorialMode = false
    /**
     * Guard for toggleOnBluetoothService and toggleOffBluetoothService, which makes repeated calls
     * harmless; it only tracks starts and stops made through those two methods.
     */
    var isBluetoothServiceRunning = false
    var cancelByPanic = false

    companion object {
        private var instance: App? = null

        fun applicationContext(): App {
            return instance as App
        }
    }

    private val mActivePanicReciever:BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra or a missing extras bundle both give false, so a broadcast without
            // the flag clears the panic state.
            activePanic = intent.extras?.getBoolean("activePanic") ?: false
        }
    }

    private val mSoundPanicReciever:BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both flags default to false, so a broadcast with no extras plays the failure sound
            // at the near-maximum volume.
            val isSuccess = intent.extras?.getBoolean("isSuccess") ?: false
            val isTesting = intent.extras?.getBoolean("isTesting") ?: false
            soundPanic(isSuccess,isTesting)
        }
    }

    /**
     * Turns the internal "update-panic-widget" broadcast into the standard widget update aimed at
     * PanicWidget, passing every id currently placed for it.
     */
    private val mUpdateWidgetReciever:BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // This local intent shadows the received one; the received intent carries no data
                // that is used.
                val intent = Intent(this@App, PanicWidget::class.java)
                intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this@App).getAppWidgetIds(
                    ComponentName(this@App, PanicWidget::class.java)))

                this@App.sendBroadcast(intent)
            } catch (e: Exception) {
                // Any failure is logged and dropped, so a widget problem never reaches the sender.
                Timber.e("ERROR updating widget")
            }
        }
    }

    private val mScheduleNotificationReciever:BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Each string extra is required: if any is missing, nothing is scheduled.
            val title = i.extras?.getString("title") ?: return
            val oneLiner = i.extras?.getString("oneLiner") ?: return
            val content = i.extras?.getString("content") ?: return
            // getLong returns 0 for an absent key rather than null, so a missing delay is not
            // caught by this return but by the delay check below.
            val delay = i.extras?.getLong("delay") ?: return
            val type = i.extras?.getString("type") ?: return

            // Zero or negative delays are dropped instead of firing at once; for example a delay
            // of 0 from a missing extra schedules nothing.
            if (delay <= 0) {
                return
            }

            scheduleNotification(getNotification(title, oneLiner, content), delay, type)
        }
    }

    override fun onCreate() {
        super.onCreate()

        val TAG = "App"
        // Timber applies this tag only to the next log call.
        Timber.tag(TAG)

        AndroidThreeTen.init(this);
        // Handler() with no arguments binds to the calling thread's looper, which is the main
        // thread inside onCreate.
        Flic2Manager.initAndGetInstance(this, Handler());
        FlicManager.init(this, "YOUR_FLIC_APP_ID", "YOUR_FLIC_APP_SECRET")

        // Keeps the Bluetooth service in step with the adapter: when it turns on, the warning is
        // removed and the service started if any button is paired; when it turns off, the service
        // is stopped and a warning shown if buttons exist. Intermediate states such as turning on
        // or off are ignored.
        FlicManager.getManager().setEventListener(object: FlicManagerListener {
            override fun onBluetoothStateChange(bluetoothState: Int) {
                val bluemanager = FlicManager.getManager()

                // Adds classic Flic and Flic 2 buttons; for example one classic and zero Flic 2
                // buttons give 1, which is enough to run the service.
                val flicCount = bluemanager.knownButtons.size + Flic2Manager.getInstance().buttons.size

                Timber.d("onBluetoothStateChange - current button count: $flicCount")

                when (bluetoothState) {
                    BluetoothAdapter.STATE_ON -> {
                        removeBluetoothWarning()
                        if (flicCount > 0) {
                            toggleOnBluetoothService()
                        }
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        // toggleOffBluetoothService returns early when the service is not running,
                        // so the warning only appears if the service had been started.
                        toggleOffBluetoothService(flicCount > 0)
                    }
                }
            }
            override fun onBdAddrRangeSyncFailed() {}
            override fun onFoundUnknownButton(bdAddr: String?, isPrivateMode: Boolean) {}
            override fun onStartScanFailed(): Boolean {
                return true
            }
            override fun onDiscover(bdAddr: String?, rssi: Int, isPrivateMode: Boolean, revision: Int) {}
        })

        // Makes the same decision at launch as the listener above: with buttons and the adapter on
        // the service starts, with buttons and the adapter off the warning is posted, and with no
        // buttons nothing happens.
        val manager = FlicManager.getManager()
        val flicCount = manager.knownButtons.size + Flic2Manager.getInstance().buttons.size
        if (flicCount > 0) {
            if (FlicManager.getManager().bluetoothState == BluetoothAdapter.STATE_ON) {
                toggleOnBluetoothService()
            } else {
                bluetoothWarning()
            }
        }

        // INITIALIZE OTHER THINGS
        checkForLegacyUser()
        // Runs after checkForLegacyUser because it returns early without an institution id; on a
        // first launch after migration the id comes from the legacy preferences, and apply() has
        // already placed it in the in-memory preferences read here.
        getInstitutionSettings()

        // Reconnects every stored Flic 2 button and gives BluetoothService its event listener.
        for (button in Flic2Manager.getInstance().buttons) {
            button.connect()
            BluetoothService.getInstance().setupEventListenerForFlic2(button)
        }

        Timber.d("Initialize FirebaseApp")
        FirebaseApp.getApps(this)

        registerActivityLifecycleCallbacks(this)

        // REGISTER BROADCAST RECEIVERS
        Timber.d("Register Recievers")
        // All four receivers are registered as not exported, so only broadcasts from this app
        // reach them; they stay registered for the life of the process, and the action strings
        // must match the ones the senders use.
        ContextCompat.registerReceiver(this, mActivePanicReciever, IntentFilter("update-active-panic"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mSoundPanicReciever, IntentFilter("sound-panic"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mUpdateWidgetReciever, IntentFilter("update-panic-widget"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mScheduleNotificationReciever, IntentFilter("schedule-notification"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Timber.d("activity.x - created")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Timber.d("activity.x - destroyed")
    }

    /**
     * Clears tutorial mode on every pause; the next resume sets it again if the new activity is a
     * Bpb screen.
     */
    override fun onActivityPaused(activity: Activity) {
        Timber.d("activity.x - paused");
        isBluetoothTutorialMode = false
    }

    /**
     * Runs on every resume. The safety-timer check comes before the panic check, and both can fire
     * on the same resume, starting both activities in that order.
     */
    override fun onActivityResumed(activity: Activity) {
        Timber.d("activity.x - resumed")
        Timber.d("activity.x - is panic active? : $activePanic")

        val isCurrentActivityEmergencyActivity: Boolean = activity is EmergencyActivity
        Timber.d("activity.x - is current activity EmergencyActivity? : $isCurrentActivityEmergencyActivity")

        val isCurrentActivityMainActivity: Boolean = activity is MainActivity
        Timber.d("activity.x - is current activity MainActivity? : $isCurrentActivityMainActivity")

        if (this.activeSafetyTimer && activity !is SafetyTimerActivity) {
            val intent = Intent(this, SafetyTimerActivity::class.java).apply {
                // CLEAR_TOP reuses an existing instance of the activity and drops the ones above
                // it; NEW_TASK is needed because the start comes from the application context, not
                // an activity.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }

            startActivity(intent)
        }

        if (this.activePanic && !isCurrentActivityEmergencyActivity) {
            val intent = Intent(this, EmergencyActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }

            startActivity(intent)
        }

        isBluetoothTutorialMode = activity is BpbScanner || activity is BpbSuccessTest || activity is BpbFailTest
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Timber.d("activity.x - save instance state")
    }

    override fun onActivityStarted(activity: Activity) {
        Timber.d("activity.x - started")
    }

    override fun onActivityStopped(activity: Activity) {
        Timber.d("activity.x - stopped")
    }

    class BootUpReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }

    class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }

    /**
     * Does nothing if the service is already marked running. From Android O,
     * startForegroundService is required for this kind of start, and the platform then expects the
     * service to call startForeground.
     */
    fun toggleOnBluetoothService() {
        if (isBluetoothServiceRunning) {
            return
        }

        val bluetoothServiceIntent = Intent(App.applicationContext(), BluetoothService::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(bluetoothServiceIntent)
        } else {
            startService(bluetoothServiceIntent)
        }

        isBluetoothServiceRunning = true
    }

    /**
     * shouldNotify defaults to false, so callers that stop the service for other reasons post no
     * warning.
     */
    fun toggleOffBluetoothService(shouldNotify: Boolean = false) {
        if (!isBluetoothServiceRunning) {
            return
        }

        stopService(Intent(App.applicationContext(), BluetoothService::class.java))
        isBluetoothServiceRunning = false

        if (shouldNotify) {
            bluetoothWarning()
        }
    }

    /**
     * Posts a persistent notification that opens the system Bluetooth settings. The one-shot
     * pending intent can be used only once, and on Android O and later the channel, not this
     * builder, decides the sound.
     */
    fun bluetoothWarning() {
        val intent = Intent()
        intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mBuilder = NotificationCompat.Builder(
            this, PRIORITY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.warning_bluetooth_disabled_title))
            .setContentText(getString(R.string.bluetooth_disabled))
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(getString(R.string.bluetooth_disabled)))
            .setAutoCancel(false)
            .setSound(notificationSound)
            .setLocalOnly(true)
            .setContentIntent(pendingIntent)


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same id is used by removeBluetoothWarning, and posting again replaces the earlier
        // warning instead of stacking a second one.
        notificationManager.notify(7771, mBuilder.build())
    }

    fun removeBluetoothWarning() {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(7771)
    }

    /**
     * Starts a new panic. If one is already active and PanicService reports panic type 5, the
     * archive listener is invoked first and the launch waits 2 seconds; otherwise it starts at
     * once.
     */
    public fun launchPanic() {
        var awaitArchive = false
        if (activePanic == true) {
            val cancel = PanicService.instance.panicType == 5
            if (cancel) {
                PanicService.instance.archiveListener.invoke()
                awaitArchive = true
            }
        }
        GlobalScope.launch {
            if (awaitArchive) {
                delay(2000)
            }

            // In the foreground the emergency screen opens directly; in the background the panic
            // runs in PanicService instead. Both receive panicType 1 and device "phone".
            when (isAppOnForeground(this@App, PACKAGE_NAME)) {
                true -> {
                    Timber.d("app in foreground")

                    val emergencyActivityIntent = Intent(this@App, EmergencyActivity::class.java)
                    emergencyActivityIntent.putExtra("panicType", 1)
                    emergencyActivityIntent.putExtra("device", "phone")
                    emergencyActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(emergencyActivityIntent)
                }
                false -> {
                    val panicServiceIntent = Intent(this@App, PanicService::class.java)
                    panicServiceIntent.putExtra("panicType", 1)
                    panicServiceIntent.putExtra("device", "phone")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(panicServiceIntent)
                    } else {
                        startService(panicServiceIntent)
                    }
                }
            }
        }
    }

    /**
     * Fetches the institution's settings and, when they differ from the stored copy, saves them
     * and the logo URL, updates the institution contact if needed, and broadcasts
     * "refresh-settings".
     */
    fun getInstitutionSettings() {
        val sharedPreferences =
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val mobileAuthToken = sharedPreferences.getString(getString(R.string.mobile_auth_token), "")

        try {
            // The token is configured before melroRelApi is read below; with a blank token the
            // factory is left as it is, and any error is only logged.
            if (!mobileAuthToken.isNullOrBlank()) {
                MelroRelApiService.Factory.configureMobileAuthToken(mobileAuthToken)
            }
        } catch (e: Exception) {
            Timber.e(e.message)
        }

        val melroRelApi = MelroRelApiService.melroRelApi

        val institutionSettings =
            sharedPreferences.getString(getString(R.string.institution_settings), "")

        val institutionContactId =
            sharedPreferences.getString(getString(R.string.institution_contact_id), "")

        val institutionId =
            sharedPreferences.getInt(getString(R.string.institution_id), 0)

        // No institution id means no request at all, as before a login or after migrating a legacy
        // user without a numeric id.
        if (institutionId == 0) {
            return
        }

        GlobalScope.launch {
            val settings =
                ApiResultHandler().safeApiCall(
                    call = { melroRelApi.getInstitutionSettingsAsync(institutionId).await() },
                    errorMessage = "Error Gathering Institution Settings"
                )

            // A null result from safeApiCall leaves the preferences and contact unchanged.
            if (settings != null) {
                val serializedInstitutionSettings:String = Store().serializeInstitutionSettings(
                    settings
                );

                val hasContact = (!institutionContactId.isNullOrBlank())
                // Changes are detected by comparing serialized text: any difference from the
                // stored string counts as new settings. A missing stored contact id forces a
                // contact update even when the settings are unchanged.
                var needsContactUpdate = serializedInstitutionSettings != institutionSettings

                if (!hasContact) {
                    needsContactUpdate = true
                }

                // Both read and write contact permissions are required; without them the contact
                // step is skipped, but new settings are still stored.
                val hasContactPermissions: Boolean =
                    isPermissionGranted(
                        this@App,
                        Manifest.permission.WRITE_CONTACTS
                    ) &&
                                isPermissionGranted(
                                    this@App,
                                    Manifest.permission.READ_CONTACTS
                                )

                if (needsContactUpdate) {
                    settings.institutionContactNumbers.let {
                        // The contact is only written when the institution lists at least one
                        // number.
                        if (it != null && it.count() > 0 && hasContactPermissions) {
                            var contactName = ""
                            settings.institutionContactName.let {
                                // A blank contact name falls back to the institution name plus "
                                // Alerts", for example "North College Alerts".
                                contactName =
                                    if (it.isNullOrBlank()) settings.institutionName + " Alerts" else settings.institutionContactName.orEmpty()
                            }
                            updateInstitutionContact(contactName, it)
                        }
                    }
                }

                // apply() updates the in-memory preferences before returning, so receivers of the
                // "refresh-settings" broadcast read the new values. The logo URL is stored as
                // empty when no header logo is set.
                if (serializedInstitutionSettings != institutionSettings) {
                    val logoUrl = when {
                        settings.headerLogo.isNullOrBlank() -> ""
                        else -> "https://portal.example$PATH_TO_HEADER_LOGO${settings.headerLogo}"
                    }

                    val editor = sharedPreferences.edit()
                    editor.putString(
                        getString(R.string.institution_settings),
                        serializedInstitutionSettings
                    )
                    editor.putString(
                        getString(R.string.institution_logo_url),
                        logoUrl
                    )
                    editor.apply()

                    refreshSettings()
                }
            }

        }
    }

    /**
     * Keeps one device contact for the institution. A stored id counts only if that contact still
     * exists; otherwise a new contact is inserted. Whichever id updateContact or insertContact
     * returns replaces the stored one, and a null result leaves the stored id unchanged.
     */
    private fun updateInstitutionContact(contactName: String, contactNumbers: List<String>) {
        val sharedPreferences =
                getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val institutionContactId =
            sharedPreferences.getString(getString(R.string.institution_contact_id), "")

        val hasContact = !institutionContactId.isNullOrBlank() &&
                contactExists(this, institutionContactId)

        var needsUpdate = false

        if (hasContact) {
            val contactData = getContactPhoneNumbers(this, institutionContactId!!)

            // Only numbers missing from the contact trigger an update; extra numbers already on it
            // do not. For example, a contact holding A and B with the same name needs no update
            // when the list is just A.
            contactNumbers.forEach {
                when {
                    !contactData.contactNumbers.contains(it) -> needsUpdate = true
                }

                if (needsUpdate) {
                    return@forEach
                }
            }

            if (contactData.contactName != contactName) {
                needsUpdate = true
            }

            if (!needsUpdate) {
                return
            }

            updateContact(
                this,
                institutionContactId,
                contactName,
                contactNumbers
            )?.let {
                val editor = sharedPreferences.edit()
                editor.putString(
                    getString(R.string.institution_contact_id),
                    it
                )
                editor.apply()
            }
        } else {
            insertContact(this, contactName, contactNumbers)?.let {
                val editor = sharedPreferences.edit()
                editor.putString(
                    getString(R.string.institution_contact_id),
                    it
                )
                editor.apply()
            }
        }
    }

    private fun refreshSettings() {
        Intent("refresh-settings").also {
            sendBroadcast(it)
        }
    }

    /**
     * Plays the success or failure sound on the media stream. The volume is 65% of the maximum for
     * tests and successes and 99% otherwise, truncated; with a maximum of 15 that gives 9 or 14.
     * The earlier volume is restored by afterSoundPanic, and the phone vibrates for 500 ms.
     */
    fun soundPanic(isSuccess: Boolean, isTesting: Boolean) {
        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        Timber.d("Current media volume $currentVolume")
        Timber.d("Max media volume $maxVolume")

        val volume = (when {
            isTesting || isSuccess -> maxVolume * 0.65
            else -> maxVolume * 0.99
        }).toInt()

        // Flag 0 changes the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)

        val mp = if (isSuccess) {
            MediaPlayer.create(this@App, R.raw.success)
        } else {
            MediaPlayer.create(this@App, R.raw.failure)
        }

        // Each call creates its own player, which releases itself when the sound ends.
        mp.setOnCompletionListener { it.release() }
        mp.start()

        // Restores the volume on a coroutine so that this method returns right after starting the
        // sound and vibration.
        GlobalScope.launch {
            afterSoundPanic(isSuccess, audioManager, currentVolume)
        }

        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        }else{
            //deprecated in API 26
            v.vibrate(500)
        }
    }

    /**
     * Waits for the sound to finish, the failure sound being the longer, then gives back the media
     * volume the user had.
     */
    private suspend fun afterSoundPanic(isSuccess: Boolean, audioManager: AudioManager, previousVolume: Int) {
        delay(if (isSuccess) 2000 else 4000)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0)
    }

    /**
     * Reports the device to the API. It requires both a mobile token and an institution id,
     * otherwise it returns. The response is ignored, and failures are only reported through
     * safeApiCall's error message.
     */
    fun checkIn() {
        val melroRelApi = MelroRelApiService.melroRelApi

        val sharedPreferences =
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val mobileAuthToken = sharedPreferences.getString(getString(R.string.mobile_auth_token), "")
        val firebaseToken = sharedPreferences.getString(getString(R.string.firebase_token), "")
        val institutionId = sharedPreferences.getInt(getString(R.string.institution_id), 0)
        val appVersion = "4.0.26"

        if (mobileAuthToken.isNullOrBlank() || institutionId == 0) {
            return
        }

        // Gives the API level and release, for example "33 (13)".
        val osVersion = "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})"
        val deviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)

        val preferredLanguageCodes: MutableList<String> = mutableListOf()
        // The whole locale list becomes one comma-separated string, such as "en-US,fr-FR", stored
        // as a single element.
        preferredLanguageCodes.add(ConfigurationCompat.getLocales(Resources.getSystem().configuration).toLanguageTags())

        GlobalScope.launch {
            val checkInParams = CheckInParams(
                PACKAGE_NAME,
                mobileAuthToken,
                firebaseToken.orEmpty(),
                appVersion,
                osVersion,
                deviceName,
                preferredLanguageCodes,
                institutionId
            )

            ApiResultHandler().safeApiCall(
                call = { melroRelApi.mobileCheckIn(checkInParams).await() },
                errorMessage = "Error Checking In Device"
            )
        }
    }

    /**
     * Copies the login from the legacy preferences file into the current one, once. It is skipped
     * if the user is already logged in here or not logged in to the legacy file.
     */
    private fun checkForLegacyUser() {
        Timber.d("Start legacy user check")

        val sharedPrefs: SharedPreferences =
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val isAlreadyLoggedIn = sharedPrefs.getBoolean(getString(R.string.is_logged_in), false)

        if (isAlreadyLoggedIn == true) {
            return
        }

        val legacySharedPrefsFile = getString(R.string.legacy_preference_file_key)
        var legacyPreference =
            getSharedPreferences(legacySharedPrefsFile, Context.MODE_PRIVATE)
        val isLoggedIn = legacyPreference.getBoolean(getString(R.string.legacy_is_login), false)

        if (isLoggedIn == false) {
            return
        }

        val fName = legacyPreference.getString(getString(R.string.legacy_first_name), "")
        val lName = legacyPreference.getString(getString(R.string.legacy_last_name), "")
        val phone = legacyPreference.getString(getString(R.string.legacy_phone), "")
        val email = legacyPreference.getString(getString(R.string.legacy_email), "")
        val pin = legacyPreference.getString(getString(R.string.legacy_pin), "")
        val profilePicUrl = legacyPreference.getString(getString(R.string.legacy_profile_pic_url), "")

        // for full name
        val fullname = "$fName $lName"

        // for instituteid
        val instituteId = legacyPreference.getString(getString(R.string.legacy_institute_id), "")
        // A missing or non-numeric id becomes 0, which makes getInstitutionSettings skip its
        // request.
        val instIdInt = instituteId?.toIntOrNull() ?: 0

        Timber.d("firstname: $fName, lastname: $lName, phone: $phone, email: $email, profilepic: $profilePicUrl, instId: $instituteId, instIdInt: $instIdInt")

        val editor = sharedPrefs.edit()
        editor.putString(getString(R.string.full_name), fullname)
        editor.putString(getString(R.string.profile_pic_url), profilePicUrl)
        editor.putString(getString(R.string.phone), phone)
        editor.putString(getString(R.string.email), email)
        editor.putString(getString(R.string.secure_pin), pin)
        editor.putInt(getString(R.string.institution_id), instIdInt)
        editor.putBoolean(getString(R.string.is_logged_in), true)
        editor.apply()

        // migrate just once and then disable login in legacy app
        val oldEditor = legacyPreference.edit()
        // Clearing the legacy login flag makes later launches return at the check above, so the
        // copy runs only once.
        oldEditor.putBoolean(getString(R.string.legacy_is_login), false)
        oldEditor.apply()

        Timber.d("End legacy user migration")
    }

    /**
     * Schedules a notification to be posted by NotificationPublisher after a delay in
     * milliseconds. The request code and component stay the same, and PendingIntent matching
     * ignores extras, so FLAG_UPDATE_CURRENT replaces any earlier alarm and its extras: only one
     * such notification is pending at a time.
     */
    fun scheduleNotification(notification: Notification, delay: Long, notificationType: String) {
        val notificationIntent = Intent(this, NotificationPublisher::class.java)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TYPE, notificationType)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 12345)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)
        val pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Elapsed realtime keeps counting while the device sleeps, and the WAKEUP type wakes it; a
        // delay of 60000 fires one minute from now.
        val futureInMillis = SystemClock.elapsedRealtime() + delay
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager?
        alarmManager!![AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis] = pendingIntent
    }

    /**
     * Rebuilds a matching pending intent and cancels its alarm. Because extras are not used in
     * matching, this cancels whatever scheduleNotification last set, whatever notification or type
     * is passed.
     */
    fun cancelScheduledNotification(notification: Notification, notificationType: String) {
        val notificationIntent = Intent(this, NotificationPublisher::class.java)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TYPE, notificationType)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 12345)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)
        val pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager?
        alarmManager!!.cancel(pendingIntent)
    }

    /**
     * Builds a notification on the primary channel: the one-liner is shown collapsed and the full
     * content when expanded.
     */
    fun getNotification(title: String, oneLiner: String, content: String): Notification {
        val notificationSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
        builder.setContentTitle(title)
        builder.setContentText(oneLiner)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setSound(notificationSound)
        builder.setLocalOnly(true)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(content))
        return builder.build()
    }
}
