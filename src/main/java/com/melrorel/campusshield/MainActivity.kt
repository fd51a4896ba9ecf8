/*
 * Hosts the app's main screen: a page container for the main fragments, an overlay container for
 * feature panels, a bottom navigation bar, a chat button and an optional panic slider. Feature
 * panels open from local broadcasts ("feature-click", "assessment-feature-click") and from extras
 * on the launching intent, which onResume reads once and then strips. The two containers are
 * tracked in currentPrimaryFragment and latestOverlayFragment, and closeOverlay removes the
 * latter. onResume redraws the screen each time: it applies institution colours before building
 * the slider, rebuilds the page from currentPrimaryFragment (or a new HomeFragment), shows or
 * hides the location warning, pulls missed notifications into the local database, refreshes the
 * notification badge and pings the home-screen widget. Login details are also pushed to a paired
 * wearable on each create and resume.
 */
package com.melrorel.campusshield

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.LocationManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.featureOverlays.AssessmentOverlayFragment
import com.melrorel.campusshield.featureOverlays.BusTrackerOverlayFragment
import com.melrorel.campusshield.featureOverlays.ChatContactsOverlayFragment
import com.melrorel.campusshield.featureOverlays.MentalHealthOverlayFragment
import com.melrorel.campusshield.featureOverlays.NotificationOverlayFragment
import com.melrorel.campusshield.featureOverlays.ResourceOverlayFragment
import com.melrorel.campusshield.featureOverlays.SafetyMapOverlayFragment
import com.melrorel.campusshield.featureOverlays.SafetyTimerOverlayFragment
import com.melrorel.campusshield.featureOverlays.TipOverlayFragment
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.features.SubmitTipActivity
import com.melrorel.campusshield.main.AssessmentHomeFragment
import com.melrorel.campusshield.main.ChatFragment
import com.melrorel.campusshield.main.HomeFragment
import com.melrorel.campusshield.main.ProfileFragment
import com.melrorel.campusshield.registration.RegistrationActivity
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import com.melrorel.campusshield.repositories.NotificationRepository
import com.melrorel.shared.APP_COLOR_EMERGENCY
import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.APP_COLOR_QUICK_CHATS
import com.melrorel.shared.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.shared.PRIORITY_NOTIFICATION_CHANNEL_ID
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.api.ApiResultHandler
import com.melrorel.shared.api.MelroRelApiService
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.chatButtonEnabled
import com.melrorel.shared.helpers.isPermissionGranted
import com.melrorel.shared.helpers.isUserCheckNeverAskAgain
import com.melrorel.shared.helpers.lightenColorBy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

import timber.log.Timber

/**
 * Of the listener interfaces, only closeOverlay is overridden here; the overlay and page fragments
 * call it to dismiss themselves.
 */
class MainActivity : AppCompatActivity(), ProfileFragment.OnFragmentInteractionListener, ChatFragment.OnFragmentInteractionListener, TipOverlayFragment.OnFragmentInteractionListener, SafetyTimerOverlayFragment.OnFragmentInteractionListener, ResourceOverlayFragment.OnFragmentInteractionListener, SafetyMapOverlayFragment.OnFragmentInteractionListener, NotificationOverlayFragment.OnFragmentInteractionListener, BusTrackerOverlayFragment.OnFragmentInteractionListener, ChatContactsOverlayFragment.OnFragmentInteractionListener, AssessmentOverlayFragment.OnFragmentInteractionListener {
    /**
     * Starts from the shared default and is replaced by the institution colour in setAppColors,
     * which onResume runs before the colour is handed to the panic slider.
     */
    private var emergencyColor = APP_COLOR_EMERGENCY
    private var primaryColor = APP_COLOR_PRIMARY
    /**
     * The fragment that belongs in the page container; onResume re-commits it there on every
     * resume, so any branch that sets it decides which page comes back.
     */
    internal var currentPrimaryFragment: Fragment? = null
    /**
     * The last fragment put into the overlay container; closeOverlay removes this one, and
     * onBackPressed checks its type.
     */
    private var latestOverlayFragment: Fragment? = null
    private val onNavigationItemSelectedListener = NavigationItemSelectedListener(this)
    /**
     * Counts deliveries to both feature receivers and is only written to the debug log.
     */
    private var broadcastsReceived = 0

    /**
     * Opens the overlay for a feature named in a "feature-click" broadcast, with featureLabel
     * passed on as the title or label the overlay is built with.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcastsReceived++
            Timber.d("broadcasts received $broadcastsReceived")
            val feature = intent.getStringExtra("feature")
            // A missing label becomes an empty string, so the newInstance factories below never
            // get null.
            val featureLabel = intent.getStringExtra("featureLabel") ?: ""
            // Local assist skips the overlay entirely and starts the emergency screen in
            // local-assist mode.
            if (feature == "localAssist") {
                val localAssist = Intent(context, EmergencyActivity::class.java)
                localAssist.putExtra("panicType", 5)
                localAssist.putExtra("isLocalAssist", true)
                this@MainActivity.startActivity(localAssist)
                return
            }
            // fragment stays null for an unknown or missing feature name, and then nothing is
            // shown; toClose set to false means a fragment is built but not put in the overlay.
            var fragment: Fragment? = null
            var toClose = true
            when (feature) {
                "chat" -> fragment = ChatContactsOverlayFragment()
                "tip" -> fragment = TipOverlayFragment.newInstance(featureLabel)
                "bus" -> fragment = BusTrackerOverlayFragment.newInstance(featureLabel)
                "map" -> fragment = SafetyMapOverlayFragment.newInstance(featureLabel)
                "resource" -> fragment = ResourceOverlayFragment.newInstance(featureLabel)
                "timer" -> fragment = SafetyTimerOverlayFragment.newInstance(featureLabel)
                "health" -> fragment = MentalHealthOverlayFragment()
                "notification" -> {
                    // Each missing extra falls back to 0, an empty string or false, so the overlay
                    // is always built with non-null values.
                    val notificationId = intent.getIntExtra("notificationId", 0)
                    val title = intent.getStringExtra("title") ?: ""
                    val message = intent.getStringExtra("message") ?: ""
                    val date = intent.getStringExtra("date") ?: ""
                    val catId = intent.getIntExtra("categoryId", 0)
                    val type = intent.getStringExtra("notificationType") ?: ""
                    val safetyPolling = intent.getBooleanExtra("safetyPolling", false)
                    fragment = NotificationOverlayFragment.newInstance(notificationId, title, message, date, type, catId, safetyPolling)
                }
                "assessment" -> {
                    // Commit throws if the activity state is already saved; the empty catch then
                    // leaves toClose true, so only in that case is the assessment overlay built
                    // below actually shown.
                    try {
                        val assessmentHomeFragment = AssessmentHomeFragment()
                        val transaction = this@MainActivity.supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.pageFragment, assessmentHomeFragment)
                        transaction.commit()
                        currentPrimaryFragment = assessmentHomeFragment
                        // Only reached when the page replace did not throw.
                        toClose = false // dont show the overlay
                    } catch (e: Exception) {}
                    fragment = AssessmentOverlayFragment()
                }
            }

            // The overlay is shown by two steps that must both happen: the fragment goes into the
            // overlay container and the container, hidden by closeOverlay, is made visible again.
            if (fragment != null) {
                if (toClose) {
                    latestOverlayFragment = fragment
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.featureOverlay, fragment)
                    // Allowing state loss lets a broadcast that lands after the state is saved
                    // still show the overlay instead of throwing.
                    transaction.commitAllowingStateLoss()
                    val featureOverlay = findViewById<FrameLayout>(R.id.featureOverlay)
                    featureOverlay.visibility = FrameLayout.VISIBLE
                }
            }
        }
    }

    /**
     * Handles navigation inside the assessment module from "assessment-feature-click" broadcasts,
     * including the "back" broadcast sent by onBackPressed.
     */
    private val mAssessmentMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcastsReceived++
            Timber.d("broadcasts received $broadcastsReceived")
            val feature = intent.getStringExtra("feature")
            val sharedPref: SharedPreferences = context.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE
            )
            // The feature name is read from the app's preference file and falls back to an empty
            // string when it was never stored.
            val assessmentFeatureName = sharedPref.getString(getString(R.string.assessment_feature_name), "") ?: ""
            // A broadcast without a feature name is dropped before any fragment is created.
            if (feature == null) return
            var overlayFragment: Fragment? = null
            // true means the fragment goes to the page container; the three assessment cases set
            // it false and go to the overlay instead, differing only in the two flags passed to
            // newInstance.
            var toOpenPrimary = true
            when (feature) {
                "assessment" -> {
                    toOpenPrimary = false
                    overlayFragment = AssessmentOverlayFragment.newInstance(assessmentFeatureName, false, false)
                }
                "viewBadge" -> {
                    toOpenPrimary = false
                    overlayFragment = AssessmentOverlayFragment.newInstance(assessmentFeatureName, false, true)
                }
                "lockedOut" -> {
                    toOpenPrimary = false
                    overlayFragment = AssessmentOverlayFragment.newInstance(assessmentFeatureName, true, false)
                }
                "back" -> overlayFragment = HomeFragment()
            }

            if (overlayFragment != null) {
                // Primary path: replace the page, then close the overlay and bring the bottom bar
                // back, which the overlay path hides.
                if (toOpenPrimary) {
                    try {
                        val transaction = this@MainActivity.supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.pageFragment, overlayFragment)
                        transaction.commit()
                        currentPrimaryFragment = overlayFragment

                        // close overlay after short delay to allow fragment to be replaced first
                        GlobalScope.launch(Dispatchers.Main) {
                            // commit only schedules the replace, so the overlay is removed a
                            // moment later, after the new page is in place.
                            delay(100)
                            closeOverlay()
                        }

                    } catch (e: Exception) {}
                    // Runs even if the transaction above threw, so the bar reappears in every
                    // case.
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.nav_view)
                    bottomNavigationView.visibility = BottomNavigationView.VISIBLE
                } else {
                // Recorded before the commit so closeOverlay and onBackPressed see this fragment
                // as the current overlay.
                latestOverlayFragment = overlayFragment
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.featureOverlay, overlayFragment)
                    transaction.commitAllowingStateLoss()
                    val featureOverlay = findViewById<FrameLayout>(R.id.featureOverlay)
                    featureOverlay.visibility = FrameLayout.VISIBLE
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.nav_view)
                    // The assessment overlay takes over the screen; onBackPressed and the "back"
                    // path are what make the bar visible again.
                    bottomNavigationView.visibility = BottomNavigationView.GONE
                }
            }
        }
    }

    /**
     * Restarts the screen with the same launching intent, so onCreate and onResume run again with
     * fresh settings.
     */
    private val mRefreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Captured before finish so the new instance receives the same extras.
            val i = this@MainActivity.intent
            finish()
            this@MainActivity.startActivity(i)
        }
    }

    /**
     * Same show or hide logic as in onCreate and onResume, run whenever a "refresh-feature-list"
     * broadcast arrives while the screen exists.
     */
    private val mFeatureListRefreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // this will hide the 'chat with us' button when the institution turns off the feature
            if (!chatButtonEnabled(context)) {
                // The nav item, the floating button and its text icon are toggled together so no
                // chat entry point is left in the wrong state.
                val bottomNav = this@MainActivity.findViewById<BottomNavigationView>(R.id.nav_view)
                val chatNavButton = bottomNav.menu.findItem(R.id.navigation_chat)
                chatNavButton.isVisible = false
                val chatButton = findViewById<FloatingActionButton>(R.id.buttonChat)
                chatButton.hide()
                val chatIcon = findViewById<TextView>(R.id.buttonChatIcon)
                chatIcon.visibility = TextView.GONE
            } else {
                val bottomNav = this@MainActivity.findViewById<BottomNavigationView>(R.id.nav_view)
                val chatNavButton = bottomNav.menu.findItem(R.id.navigation_chat)
                chatNavButton.isVisible = true
                val chatButton = findViewById<FloatingActionButton>(R.id.buttonChat)
                chatButton.show()
                val chatIcon = findViewById<TextView>(R.id.buttonChatIcon)
                chatIcon.visibility = TextView.VISIBLE
            }
        }
    }

    /**
     * Receives "mass-note-change" broadcasts; registered in onCreate and unregistered in onDestroy
     * with the others.
     */
    private val mMassNoteListener = MassNoteListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView for it to apply to this
        // window.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        //check if the app has been launched with a task in the same application
        //to prevent duplicate launcher icons when app is already open
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action == Intent.ACTION_MAIN) {
            // Returning before setContentView also skips receiver registration, so onDestroy's
            // unregister calls will throw for this instance; that exception is caught there.
            finish()
            return
        }

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_main)

        // Create the NotificationChannel
        createNotificationChannel()

        // register broadcast message receivers
        ContextCompat.registerReceiver(this, mMessageReceiver, IntentFilter("feature-click"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // All five receivers are not exported, so only broadcasts from within the app reach them;
        // they stay registered until onDestroy.
        ContextCompat.registerReceiver(this, mAssessmentMessageReceiver, IntentFilter("assessment-feature-click"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mRefreshReceiver, IntentFilter("refresh-settings"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mFeatureListRefreshReceiver, IntentFilter("refresh-feature-list"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mMassNoteListener, IntentFilter("mass-note-change"), ContextCompat.RECEIVER_NOT_EXPORTED)

        // request permissions when the launching intent asks for it
        val extras = intent.extras
        // Only a launch that sets requestPermissions to true triggers the combined request for
        // location, phone and contacts.
        if (extras != null) {
            val requestPermission = extras.getBoolean("requestPermissions", false)
            if (requestPermission) {
                val locationPermission = Manifest.permission.ACCESS_FINE_LOCATION
                val phonePermission = Manifest.permission.CALL_PHONE
                val contactsWritePermission = Manifest.permission.WRITE_CONTACTS
                val contactsReadPermission = Manifest.permission.READ_CONTACTS

                // onRequestPermissionsResult only has a branch for 11117, so the answers to this
                // request get no further handling here.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(locationPermission, phonePermission, contactsWritePermission, contactsReadPermission),
                    11110
                )
            }
        }

        // this will hide the 'chat with us' button when the institution turns off the feature
        if (!chatButtonEnabled(this)) {
            val bottomNav = this@MainActivity.findViewById<BottomNavigationView>(R.id.nav_view)
            val chatNavButton = bottomNav.menu.findItem(R.id.navigation_chat)
            chatNavButton.isVisible = false
            val chatButton = findViewById<FloatingActionButton>(R.id.buttonChat)
            chatButton.hide()
            val chatIcon = findViewById<TextView>(R.id.buttonChatIcon)
            chatIcon.visibility = TextView.GONE
        }else{
            val bottomNav = this@MainActivity.findViewById<BottomNavigationView>(R.id.nav_view)
            val chatNavButton = bottomNav.menu.findItem(R.id.navigation_chat)
            chatNavButton.isVisible = true
            val chatButton = findViewById<FloatingActionButton>(R.id.buttonChat)
            chatButton.show()
            val chatIcon = findViewById<TextView>(R.id.buttonChatIcon)
            chatIcon.visibility = TextView.VISIBLE
        }

        // The floating button and its text label share one click action.
        val chatIconFab = findViewById<FloatingActionButton>(R.id.buttonChat)
        chatIconFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                goToChat()
            }
        })
        val chatIcon = findViewById<TextView>(R.id.buttonChatIcon)
        chatIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                goToChat()
            }
        })

        // onResume also sets this, except when the page is the assessment home.
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.nav_view)
        bottomNavigationView.visibility = BottomNavigationView.VISIBLE

        // sync preferences to the wearable
        updateWearablePreferences()
    }

    /**
     * Switches the page to chat and closes any open overlay; commit throws IllegalStateException
     * once state is saved, and that or any other exception is swallowed, leaving the current page
     * in place.
     */
    private fun goToChat(){
        try {
            val chatFragment = ChatFragment()
            val transaction = this@MainActivity.supportFragmentManager.beginTransaction()
            transaction.replace(R.id.pageFragment, chatFragment)
            // Set after commit so currentPrimaryFragment only changes when the transaction was
            // accepted; onResume re-commits it on the next resume.
            transaction.commit()
            currentPrimaryFragment = chatFragment

            // close overlay after short delay to allow fragment to be replaced first
            GlobalScope.launch(Dispatchers.Main) {
                delay(100)
                closeOverlay()
            }
        } catch (e: Exception) {}
    }
    /**
     * Runs on each return to the screen, so intent extras are read, acted on and then removed, and
     * the page, slider and warning are rebuilt.
     */
    override fun onResume() {
        super.onResume()
        // setAppColors is called again further down; both calls read the same stored colours.
        setAppColors()
        updateWearablePreferences()

        val bundle = intent.extras
        if (bundle != null) {
            val notificationMessage = bundle.getString("notificationMessage")
            var notificationType = bundle.getString("notificationType")
            // Accepts the type under either key, so both notificationType and type lead to the
            // same branches.
            if (notificationType == null) notificationType = bundle.getString("type")
            // getInt gives 0 when the key is missing, which then matches no real category in the
            // tip branch.
            val categoryId = bundle.getInt("categoryId")
            val switchToProfileTab = bundle.getBoolean("gotoProfile", false)
            val switchToChatTab = bundle.getBoolean("gotoChat", false)
            val openAssessmentFragment = bundle.getBoolean("openAssessment", false)

            // Branches are checked in order and only the first match runs; for example gotoProfile
            // and gotoChat both true opens only the profile.
            if (switchToProfileTab) {
                // open the profile fragment
                try {
                    val fragment = ProfileFragment()
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.pageFragment, fragment)
                    transaction.commit()
                    currentPrimaryFragment = fragment

                    // close overlay after short delay to allow fragment to be replaced first
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(100)
                        closeOverlay()
                    }
                } catch (e: Exception) {}
            } else if (switchToChatTab) {
                goToChat()
            } else if (notificationType == "healthAssessment" || openAssessmentFragment) {
                // open the assessment module
                val assessmentFragment = AssessmentHomeFragment()
                // Not committed here; the page transaction further down in onResume picks it up
                // from currentPrimaryFragment.
                currentPrimaryFragment = assessmentFragment
            } else if (notificationType != null && notificationType == "tipSolicitation") {
                // get tip categories and send categoryId
                GlobalScope.launch(Dispatchers.Main) {
                    // Runs on the main thread; a null result skips the loop, and a category id
                    // that matches none starts no activity.
                    val tipCategories = ApiResultHandler().safeApiCall(
                            call = { apiService.getTipCategoriesAsync().await() },
                            errorMessage = "Error getting tip categories"
                    )

                    // Each category whose id equals categoryId starts the tip screen with the
                    // notification text as its call to action.
                    if (tipCategories != null) {
                        for (category in tipCategories) {
                            if (category.id == categoryId) {
                                val tip = Intent(this@MainActivity, SubmitTipActivity::class.java)
                                tip.putExtra("categoryId", category.id)
                                tip.putExtra("categoryName", category.name)
                                tip.putExtra("callToAction", notificationMessage)
                                tip.putExtra("isCallToAction", true)
                                startActivity(tip)
                            }
                        }
                    }
                }
            } else if (notificationType != null && notificationType == "chat") {
                // check if there is a session id and if so open the chat room
                val chatSessionId = bundle.getString("sessionId", null)
                // Without a session id a chat notification opens nothing.
                if (chatSessionId != null) {
                    val chatRoom = Intent(this@MainActivity, ChatRoomActivity::class.java)
                    chatRoom.putExtra("sessionId", chatSessionId)
                    startActivity(chatRoom)
                }
            } else if (notificationType != null) {
                // The id can come as an int extra or as a string under "id"; a string that is not
                // a number leaves it at 0.
                var notificationId = this@MainActivity.intent.getIntExtra("notificationId", 0)
                if (notificationId == 0) {
                    try {
                        val sntId = this@MainActivity.intent.getStringExtra("id")
                        if (sntId != null) {
                            notificationId = sntId.toInt()
                        }
                    } catch (e: Exception) { }
                }

                // Each field takes the first key that is present, and falls back to an empty
                // string; the same pairing holds for message and type.
                val title = this@MainActivity.intent.getStringExtra("notificationTitle") ?: this@MainActivity.intent.getStringExtra("title") ?: ""
                val message = this@MainActivity.intent.getStringExtra("notificationMessage") ?: this@MainActivity.intent.getStringExtra("message") ?: ""
                // categoryId wins over catId, and 0 is used when neither is set.
                val catId = this@MainActivity.intent.getIntExtra("categoryId", this@MainActivity.intent.getIntExtra("catId", 0))
                val type = this@MainActivity.intent.getStringExtra("notificationType") ?: this@MainActivity.intent.getStringExtra("type") ?: ""
                val ogDate = this@MainActivity.intent.getStringExtra("date") ?: ""
                var date = ogDate
                // A string value such as "true" is parsed; if no string is stored under
                // safetyPolling, the boolean extra is read, defaulting to false.
                val safePolling = this@MainActivity.intent.getStringExtra("safetyPolling")?.toBoolean() ?: this@MainActivity.intent.getBooleanExtra("safetyPolling", false)

                // parse the timestamp to datetime
                val numericDate = ogDate.toDoubleOrNull()
                // Only numeric dates are treated as epoch milliseconds; any other text is shown as
                // it came.
                if (numericDate != null) {
                    // The double is truncated, so "1234.9" becomes 1234 ms before being formatted
                    // in the device's zone with the long localized style.
                    val ogMillis = ogDate.toDouble().toLong()
                    val dateTime = Instant.ofEpochMilli(ogMillis)
                    val dTime = LocalDateTime.ofInstant(dateTime, ZoneId.systemDefault())
                    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG).withZone(ZoneId.systemDefault())
                    date = dTime.format(formatter)
                }

                // Shown the same way as in the feature receiver: recorded as the latest overlay,
                // committed with state loss allowed and made visible.
                val fragment = NotificationOverlayFragment.newInstance(notificationId, title, message, date, type, catId, safePolling)
                latestOverlayFragment = fragment
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.featureOverlay, fragment)
                transaction.commitAllowingStateLoss()
                val featureOverlay = findViewById<FrameLayout>(R.id.featureOverlay)
                featureOverlay.visibility = FrameLayout.VISIBLE
            }

            // clear the handled extras so they are not processed again on the next resume
            intent.removeExtra("notificationId")
            // Every key that picks one of the branches above is removed, so a later resume with
            // the same intent falls through all of them.
            intent.removeExtra("notificationMessage")
            intent.removeExtra("notificationType")
            intent.removeExtra("type")
            intent.removeExtra("categoryId")
            intent.removeExtra("gotoProfile")
            intent.removeExtra("gotoChat")
            intent.removeExtra("openAssessment")
        }

        // All preference reads here use the same private file as the receivers and onStart.
        val sharedPref = this@MainActivity.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )

        // set the custom logo image here
        val institutionLogoUrl = sharedPref.getString(getString(R.string.institution_logo_url), "")
        // An empty or blank URL leaves the header image as it is; otherwise it is fetched without
        // using or writing Picasso's cache, so a changed logo shows on the next resume.
        if (institutionLogoUrl != null && institutionLogoUrl.isNotBlank()) {
            Picasso.get()
                    .load(institutionLogoUrl)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(findViewById<ImageView>(R.id.headerImage))
        }

        // set up the bottom navigation
        val navigation = findViewById<BottomNavigationView>(R.id.nav_view)
        // The listener object is created once as a field and attached again each resume.
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // The bar stays as it is while the assessment home is the page, since the assessment
        // screens hide it for their overlays.
        if (currentPrimaryFragment !is AssessmentHomeFragment) {
            navigation.visibility = BottomNavigationView.VISIBLE
        }

        // this will hide the 'chat with us' button when the institution turns off the feature
        val context = this@MainActivity
        if (!chatButtonEnabled(context)) {
            val bottomNav = this@MainActivity.findViewById<BottomNavigationView>(R.id.nav_view)
            val chatNavButton = bottomNav.menu.findItem(R.id.navigation_chat)
            chatNavButton.isVisible = false
            val chatButton = findViewById<FloatingActionButton>(R.id.buttonChat)
            chatButton.hide()
            val chatIcon = findViewById<TextView>(R.id.buttonChatIcon)
            chatIcon.visibility = TextView.GONE
        }else{
            val bottomNav = this@MainActivity.findViewById<BottomNavigationView>(R.id.nav_view)
            val chatNavButton = bottomNav.menu.findItem(R.id.navigation_chat)
            chatNavButton.isVisible = true
            val chatButton = findViewById<FloatingActionButton>(R.id.buttonChat)
            chatButton.show()
            val chatIcon = findViewById<TextView>(R.id.buttonChatIcon)
            chatIcon.visibility = TextView.VISIBLE
        }

        // dynamically set the colors per institution
        setAppColors()

        // set the current visible fragment, defaulting to home
        val storage = Store()
        // Settings are stored as one serialized string; an empty string is passed to the
        // deserializer when nothing was saved.
        val institutionSettings = storage.deserializeInstitutionSettings(
                sharedPref.getString(getString(R.string.institution_settings), "")
        )

        // Falls back to a new HomeFragment without storing it, so currentPrimaryFragment stays
        // null and home is rebuilt on each resume until a branch sets it.
        var currentPrimaryScreen = currentPrimaryFragment
        if (currentPrimaryScreen == null) {
            currentPrimaryScreen = HomeFragment()
        }
        // add the sliding panic button (if it is enabled)
        val fragmentContainer = findViewById<View>(R.id.sliderFragment)
        val transaction = this@MainActivity.supportFragmentManager.beginTransaction()
        // Slider and page changes go into one transaction; when the slider is off its container is
        // hidden and the slider is not added.
        if (institutionSettings.emergencySliderEnabled) {
            fragmentContainer.visibility = FrameLayout.VISIBLE
            transaction.replace(R.id.sliderFragment, PanicSliderFragment.newInstance(false, emergencyColor, primaryColor, institutionSettings.emergencyButtonsEnabled, false))
        } else {
            fragmentContainer.visibility = FrameLayout.GONE
        }

        // set default open fragment and draw the sliding view
        transaction.replace(R.id.pageFragment, currentPrimaryScreen)
        // Uses commit, not commitAllowingStateLoss, so this runs in onResume where state is not
        // yet saved.
        transaction.commit()

        // check location permissions and services (show warning if off or back to the main screen)
        // make sure the user is aware we need GPS turned on
        val gpsOff = isGpsDisabled(context)
        // The warning shows if either the location permission is missing or location is off; with
        // both, the GPS case decides the text and click action.
        if(!isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || gpsOff){
            val locationWarning = findViewById<ConstraintLayout>(R.id.locationWarning)
            locationWarning.visibility = ConstraintLayout.VISIBLE
            // With services off, a tap opens the system location settings; with the permission
            // missing, a tap asks again with request code 11117.
            if (gpsOff) {
                locationWarning.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val i = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        this@MainActivity.startActivity(i)
                    }
                })
                findViewById<TextView>(R.id.locationWarningText).text = getString(R.string.gps_services_warning)
            } else {
                locationWarning.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val locationPermission = Manifest.permission.ACCESS_FINE_LOCATION

                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(locationPermission),
                            11117
                        )
                    }
                })
                findViewById<TextView>(R.id.locationWarningText).text = getString(R.string.location_services_warning)
            }
        }else{
            // Hidden again once both checks pass, since the warning may have been shown on an
            // earlier resume.
            val locationWarning = findViewById<ConstraintLayout>(R.id.locationWarning)
            locationWarning.visibility = ConstraintLayout.GONE
        }

        // setup any missed notifications
        checkMissedNotifications()

        // update widget
        updatePanicWidget()
    }

    /**
     * Sends a user who is not logged in to registration; this activity is not finished, so it is
     * still there underneath.
     */
    override fun onStart() {
        super.onStart()
        val sharedPref = this@MainActivity.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        val isLoggedIn = sharedPref.getBoolean(getString(R.string.is_logged_in), false)
        if (!isLoggedIn) {
            val intent = Intent(this@MainActivity, RegistrationActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Reads the institution colours into the two fields, then tints the location warning, its icon
     * and the chat button; must run after setContentView because it looks views up.
     */
    private fun setAppColors() {
        // colors
        val colorsHelper = AppColors(this)
        emergencyColor = colorsHelper.appColorEmergency
        primaryColor = colorsHelper.appColorPrimary

        val locationLL = findViewById<ConstraintLayout>(R.id.locationWarning)
        // The warning background is the primary colour lightened by 85 (the helper's own scale),
        // while the icon uses the emergency colour unchanged.
        var color = Color.parseColor(primaryColor)
        color = lightenColorBy(color, 85.0f)
        locationLL.setBackgroundColor(color)

        val locationIcon = findViewById<TextView>(R.id.locationWarningIcon)
        color = Color.parseColor(emergencyColor)
        locationIcon.setTextColor(color)

        val chatBtn = findViewById<FloatingActionButton>(R.id.buttonChat)
        // A set quick-chat colour takes priority for the chat button; otherwise it uses the
        // primary colour.
        if (APP_COLOR_QUICK_CHATS != null)
            chatBtn.backgroundTintList = ColorStateList.valueOf(Color.parseColor(APP_COLOR_QUICK_CHATS))
        else
            chatBtn.backgroundTintList = ColorStateList.valueOf(Color.parseColor(primaryColor))
    }

    /**
     * Shows the unread count on the notifications tab: 0 removes the badge and, for example, 3
     * creates or reuses it with white text showing 3; errors are only logged.
     */
    internal fun setNavBadge(unviewedNotifications: Int) {
        try {
            val bottomNavigationView: BottomNavigationView = findViewById(R.id.nav_view)

            if (unviewedNotifications == 0) {
                bottomNavigationView.removeBadge(R.id.navigation_notifications)
            } else {
                val badge = bottomNavigationView.getOrCreateBadge(R.id.navigation_notifications)
                badge.badgeTextColor = Color.WHITE
                badge.number = unviewedNotifications
            }
        } catch (e: Exception) {
            Timber.e(e.message)
        }
    }

    /**
     * Fetches notifications missed while the app was closed, stores the new ones locally and
     * refreshes the badge; runs on each resume.
     */
    private fun checkMissedNotifications() {
        // check if any missed notifications while offline or app closed
        GlobalScope.launch(Dispatchers.Main) {
            // get the list of missed notifications
            val missedNotifications = ApiResultHandler().safeApiCall(
                call = { apiService.getMissedNotifications().await() },
                errorMessage = "Error getting missed notifications"
            )

            // A null result or an empty list leaves the database and badge untouched.
            if (missedNotifications != null) {
                // check if missed any
                if (missedNotifications.isNotEmpty()) {
                    // The coroutine's own scope is passed as the second argument.
                    val db = AppRoomDatabase.getDatabase(this@MainActivity, this)
                    val repository = NotificationRepository(db.notificationDao())

                    for (missedNote in missedNotifications) {
                        // double check that it does not already exist
                        val existingNote = repository.getNoteByNotificationId(missedNote.sendNotificationId)
                        // Notes are matched on the server's send id, so one already stored from a
                        // push or an earlier resume is not inserted twice.
                        if (existingNote == null) {
                            // timestamp formatting
                            var timeStamp = System.currentTimeMillis()
                            try {
                                  val formatter: DateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME
                                  // createdAt is read as ISO date-time without a zone and taken as
                                  // UTC; if parsing fails the current time is kept instead.
                                  val dateTime: LocalDateTime = LocalDateTime.parse(missedNote.createdAt, formatter)
                                  timeStamp = dateTime.atZone(ZoneOffset.UTC).toInstant().toEpochMilli()
                            } catch (e: Exception) {
                                Timber.e(e.localizedMessage)
                            }

                            // add to local database
                            val note = Notification(0, 0, getString(R.string.mass_notification), missedNote.body, "massNote", null,
                                    timeStamp, null, missedNote.sendNotificationId, missedNote.safetyPolling, false)

                            // Each stored note gets the fixed mass-notification title and
                            // "massNote" type, with its body, send id and safety-polling flag
                            // copied from the server.
                            repository.insert(note)
                        }
                    }

                    // get the unviewed count
                    val unviewedCount = repository.getUnviewedCount()

                    // The count comes from the whole local table, so it includes notes stored
                    // before this call.
                    setNavBadge(unviewedCount)
                }
            }
        }
    }

    /**
     * Removes the latest overlay fragment, if any, and hides the container; latestOverlayFragment
     * is left pointing at the removed fragment.
     */
    override fun closeOverlay() {
        val fragment = latestOverlayFragment
        if (fragment != null) {
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            // commit throws if state is already saved; the delayed callers launch this on the main
            // thread after 100 ms.
            transaction.remove(fragment).commit()
        }
        val featureOverlay = findViewById<FrameLayout>(R.id.featureOverlay)
        // The container is hidden even when there was no fragment to remove.
        featureOverlay.visibility = FrameLayout.GONE
    }

    /**
     * Back first restores the bottom bar; with an overlay visible it only hides the overlay
     * instead of leaving the screen.
     */
    override fun onBackPressed() {
        val navigation = findViewById<BottomNavigationView>(R.id.nav_view)
        navigation.visibility = BottomNavigationView.VISIBLE

        val featureOverlay = findViewById<FrameLayout>(R.id.featureOverlay)
        // The overlay fragment is not removed here, only hidden, and the next overlay replaces it.
        if (featureOverlay.visibility == FrameLayout.VISIBLE) {
            featureOverlay.visibility = FrameLayout.GONE

            // build the intent
            if (currentPrimaryFragment is AssessmentHomeFragment) {
                // The "back" broadcast makes the assessment receiver put HomeFragment on the page
                // and close the overlay.
                if (latestOverlayFragment is AssessmentOverlayFragment) {
                    val intent = Intent("assessment-feature-click")
                    intent.putExtra("feature", "back")
                    sendBroadcast(intent)
                }
            }
        }else{
            // Default back handling only when no overlay was visible.
            super.onBackPressed()
        }
    }

    /**
     * Registers two channels on API 26 and later: the default one and a high-importance one with
     * lights and the app's own sound; older versions skip this.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the default channel
            var name = getString(R.string.primary_notification_channel_name)
            var description = getString(R.string.primary_notification_channel_description)
            var importance = NotificationManager.IMPORTANCE_DEFAULT
            var channel = NotificationChannel(PRIMARY_NOTIFICATION_CHANNEL_ID, name, importance).apply {
                this.description = description
            }

            // create the priority channel with a custom sound
            val soundUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.notify)
            val soundAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            name = getString(R.string.priority_notification_channel_name)
            description = getString(R.string.priority_notification_channel_description)
            // High importance is what sets this channel apart from the default one created above.
            importance = NotificationManager.IMPORTANCE_HIGH
            val priorityChannel = NotificationChannel(PRIORITY_NOTIFICATION_CHANNEL_ID, name, importance).apply {
                this.description = description
                this.enableLights(true)
                this.setSound(soundUri, soundAttributes)
            }

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this

            // default channel
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)

            // higher on the priority scale
            notificationManager.createNotificationChannel(priorityChannel)
        }
    }

    /**
     * Only the location request from the warning banner is handled; other codes just go to super.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // When the permission is still denied and the user chose never to be asked, the only
            // way left is the app's system settings page, which this opens.
            11117 -> {
                Timber.d("request code: " + requestCode)

                if (isPermissionGranted(
                        this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                    Timber.d("permission has been granted")

                } else if (isUserCheckNeverAskAgain(this)) {
                    Timber.d("user requested never to be asked again")

                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Asks every placed PanicWidget to redraw by broadcasting the standard update action with
     * their ids; with no widgets placed the id array is empty.
     */
    private fun updatePanicWidget() {
        try {
            val intent = Intent(this@MainActivity, PanicWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val manager: AppWidgetManager =
                AppWidgetManager.getInstance(application)
            // Any exception here is caught and only logged, so widget problems never stop
            // onResume.
            val ids: IntArray = manager.getAppWidgetIds(
                ComponentName(application, PanicWidget::class.java)
            )
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            sendBroadcast(intent)
        } catch (ex: Exception) {
            Timber.e("ERROR updating widget")
        }
    }

    /**
     * A provider whose check throws counts as disabled.
     */
    fun isGpsDisabled(context: Context): Boolean {
        val lm =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
        }
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
        }
        // true only when both are off: GPS off with network on gives false, and both off gives
        // true.
        return !gpsEnabled && !networkEnabled
    }

    /**
     * Pushes the signed-in user's stored details to the wearable data layer under
     * "/sync_preferences"; skipped when userId is 0 or no phone is stored.
     */
    private fun updateWearablePreferences() {
        val sharedPref = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        val userId = sharedPref.getInt(getString(R.string.user_id), 0)
        val phone = sharedPref.getString(getString(R.string.phone), null)

        if (userId != 0 && phone != null) {
            val putDataMapRequest = PutDataMapRequest.create("/sync_preferences")

            // Clearing first means only the keys put below are sent in this item.
            putDataMapRequest.dataMap.clear()

            putDataMapRequest.dataMap.putString("deviceId", sharedPref.getString(getString(R.string.uuid), null))
            putDataMapRequest.dataMap.putInt("userId", sharedPref.getInt(getString(R.string.user_id), 0))
            putDataMapRequest.dataMap.putInt("institutionId", sharedPref.getInt(getString(R.string.institution_id), 0))
            putDataMapRequest.dataMap.putString("fullName", sharedPref.getString(getString(R.string.full_name), null))
            putDataMapRequest.dataMap.putString("email", sharedPref.getString(getString(R.string.email), null))
            putDataMapRequest.dataMap.putString("phoneNumber", sharedPref.getString(getString(R.string.phone), null))
            putDataMapRequest.dataMap.putString("mobileAuthToken", sharedPref.getString(getString(R.string.mobile_auth_token), null))
            // Keys missing from preferences are put as null strings or 0 ints.
            putDataMapRequest.dataMap.putString("securePin", sharedPref.getString(getString(R.string.secure_pin), null))
            putDataMapRequest.dataMap.putString("institutionSettings", sharedPref.getString(getString(R.string.institution_settings), null))

            // The timestamp changes on every call, so each push differs from the last one and is
            // delivered even when no other field changed.
            putDataMapRequest.dataMap.putLong("timestamp", System.currentTimeMillis())

            // Marked urgent so it is sent right away; only success is logged, and a failed put is
            // not reported.
            val putDataRequest = putDataMapRequest.asPutDataRequest().setUrgent()
            Wearable.getDataClient(this).putDataItem(putDataRequest)
                .addOnSuccessListener { dataItem: DataItem? -> Timber.d("Sending preferences to watch was successful: $dataItem") }
        } else {
            Timber.d("Not signed in - dont update watch prefs")
        }
    }

    /**
     * Unregisters the receivers registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            // If one call throws IllegalArgumentException, the later ones in this block are
            // skipped and the error is logged.
            unregisterReceiver(mMessageReceiver)
            unregisterReceiver(mAssessmentMessageReceiver)
            unregisterReceiver(mRefreshReceiver)
            unregisterReceiver(mFeatureListRefreshReceiver)
            unregisterReceiver(mMassNoteListener)
        } catch (e: IllegalArgumentException) {
            Timber.e("ERROR unregistering receivers in MainActivity", e)
        }
    }

    // cached api service
    val apiService = MelroRelApiService.melroRelApi
}
