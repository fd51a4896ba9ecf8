/*
 * Colors the screen for emergencies, registers three broadcast receivers, and decides whether to
 * show local assist or emergency. It then either starts PanicService or, when a panic is already
 * active, only shows that location is shared. The receivers tie it to the service: panic-response
 * updates the status and call button, panic-archived closes the screen, and end-panic-video-stream
 * stops the camera. When live video is enabled, a button starts or stops a camera preview whose
 * frames are passed to PanicService as base64 JPEG. onDestroy releases the camera and unregisters
 * all three receivers.
 */
package com.melrorel.campusshield.features

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.shared.Preferences.Store
import com.melrorel.shared.helpers.AppColors
import com.melrorel.shared.helpers.isPermissionGranted
import com.melrorel.shared.services.PanicService

import java.io.ByteArrayOutputStream

import timber.log.Timber

/**
 * The emergency screen every panic path opens. It starts PanicService with the panic's extras,
 * unless a panic is already active, and shows what the service reports: location shared, the
 * number to call, or the end of the panic.
 */
@Suppress("DEPRECATION")
class EmergencyActivity : AppCompatActivity() {

    /**
     * Set from a panic-response broadcast and read by the call button, which that receiver makes
     * visible only after assigning it.
     */
    private var dispatchNumber: String? = null
    /**
     * Non-null only while a stream runs; the stream button tests it to choose between start and
     * stop.
     */
    private var camera: Camera? = null

    private val mResponseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = findViewById<TextView>(R.id.emergencyStatus)
            val isLocalAssist = intent.getBooleanExtra("isLocalAssist", false)
            // A tracker start means location is being shared; returning here leaves the number and
            // call button untouched.
            if (intent.getBooleanExtra("shouldStartTracker", false)) {
                status.text = getString(if (isLocalAssist) R.string.local_assist_location_being_shared else R.string.emergency_location_being_shared)
                return
            }
            // Local assist without a fallback number has no number to call.
            dispatchNumber = intent.getStringExtra("dispatchNumber") ?: run {
                status.text = getString(R.string.local_assist_error_body)
                return
            }
            // The dispatch number fills the format argument of both the status text and the call
            // button label.
            status.text = getString(if (isLocalAssist) R.string.assist_no_contact_made else R.string.emergency_no_contact_made, dispatchNumber)
            findViewById<Button>(R.id.callButton).apply {
                text = getString(R.string.emergency_call, dispatchNumber)
                visibility = View.VISIBLE
            }
        }
    }

    private val mArchiveReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An archived panic closes the screen, and onDestroy then cleans up.
            finish()
        }
    }

    private val mEndStreamReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopStream()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency)

        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The video button below depends on liveVideoEnabled from these cached settings.
        val institutionSettings = Store().deserializeInstitutionSettings(sharedPref.getString(getString(R.string.institution_settings), ""))
        findViewById<ConstraintLayout>(R.id.emergencyBackground).setBackgroundColor(Color.parseColor(AppColors(this).appColorEmergency))
        // A running panic is shown as its own type (5 is local assist), since App brings this
        // screen back without the launching extras.
        val isLocalAssist = if (App.applicationContext().activePanic) PanicService.instance.panicType == 5
                else intent.getBooleanExtra("isLocalAssist", false)
        findViewById<TextView>(R.id.emergencyTitle).text =
                getString(if (isLocalAssist) R.string.local_assist else R.string.emergency_activated)

        // Registered before startPanic, so responses from the service started below are not
        // missed; RECEIVER_NOT_EXPORTED keeps other apps from delivering them.
        ContextCompat.registerReceiver(this, mResponseReceiver, IntentFilter("panic-response"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mArchiveReceiver, IntentFilter("panic-archived"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mEndStreamReceiver, IntentFilter("end-panic-video-stream"), ContextCompat.RECEIVER_NOT_EXPORTED)

        findViewById<Button>(R.id.callButton).setOnClickListener {
            // Dials whatever number the last panic-response held.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$dispatchNumber")))
        }
        if (institutionSettings.liveVideoEnabled) {
            findViewById<Button>(R.id.streamButton).apply {
                visibility = View.VISIBLE
                // Each press toggles by whether a camera is open.
                setOnClickListener { if (camera == null) startStream() else stopStream() }
            }
        }

        // A panic that is already running is only shown; App brings this screen back while it is.
        if (App.applicationContext().activePanic) {
            findViewById<TextView>(R.id.emergencyStatus).text =
                    getString(if (isLocalAssist) R.string.local_assist_location_being_shared else R.string.emergency_location_being_shared)
        } else {
            startPanic()
        }
    }

    private fun startPanic() {
        val panicServiceIntent = Intent(this, PanicService::class.java)
        // Without a panicType extra the service gets 3; device falls back to "phone".
        panicServiceIntent.putExtra("panicType", intent.getIntExtra("panicType", 3))
        panicServiceIntent.putExtra("emergencyType", intent.getStringExtra("emergencyType"))
        panicServiceIntent.putExtra("device", intent.getStringExtra("device") ?: "phone")
        // From Android O on, startForegroundService is the call for this, and the service must
        // then promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(panicServiceIntent)
        } else {
            startService(panicServiceIntent)
        }
    }

    /**
     * Hands each camera preview frame, as base64 JPEG, to PanicService, which sends it to the hub.
     */
    private fun startStream() {
        // Without camera permission this press only asks for it and returns; streaming starts on a
        // later press.
        if (!isPermissionGranted(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 11120)
            return
        }
        // Camera.open() opens the first back-facing camera and gives null when there is none.
        camera = Camera.open()?.apply {
            // A SurfaceTexture not attached to any view gives the preview a target, so frames are
            // delivered without being shown.
            setPreviewTexture(SurfaceTexture(0))
            setPreviewCallback { data, cam ->
                val size = cam.parameters.previewSize
                val jpeg = ByteArrayOutputStream()
                // Each NV21 preview frame is compressed whole at JPEG quality 50 of 100.
                YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                        .compressToJpeg(Rect(0, 0, size.width, size.height), 50, jpeg)
                // Only the latest frame is kept: each one overwrites the last, and NO_WRAP keeps
                // the base64 on one line.
                PanicService.instance.bytes = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
            }
            startPreview()
        }
        PanicService.instance.togglePanicStream(true)
        findViewById<Button>(R.id.streamButton).text = getString(R.string.emergency_stop_video)
    }

    private fun stopStream() {
        // With no open camera it returns at once, so calls from onDestroy or the receiver when
        // nothing streams have no effect.
        camera?.apply {
            // The callback is cleared before stopping and releasing, so no frame arrives for a
            // released camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        } ?: return
        camera = null
        PanicService.instance.togglePanicStream(false)
        findViewById<Button>(R.id.streamButton).text = getString(R.string.emergency_share_video)
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("destroying emergency activity")
        // Releases the camera before the screen goes, so it does not stay held by this activity.
        stopStream()
        unregisterReceiver(mResponseReceiver)
        unregisterReceiver(mArchiveReceiver)
        unregisterReceiver(mEndStreamReceiver)
    }
}
