package com.melrorel.shared.helpers

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.Locale

fun Context.isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

@JvmName("isPermissionGrantedTo")
fun isPermissionGranted(context: Context, permission: String): Boolean = context.isPermissionGranted(permission)

/**
 * True when location was refused and Android no longer offers to ask again.
 */
fun isUserCheckNeverAskAgain(activity: Activity): Boolean =
    !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * The country of the network, else of the SIM, else of the locale, as an ISO code like "us".
 */
fun Context.getCountryIso(): String {
    val telephony = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    return telephony?.networkCountryIso?.ifBlank { null } ?: telephony?.simCountryIso?.ifBlank { null }
        ?: Locale.getDefault().country
}

fun isAppOnForeground(context: Context, packageName: String): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return activityManager.runningAppProcesses?.any {
        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == packageName
    } ?: false
}

class Wifi(context: Context) {
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * The BSSID of the connected access point, or null when not connected.
     */
    val bssid: String?
        get() = wifiManager.connectionInfo?.bssid
}
