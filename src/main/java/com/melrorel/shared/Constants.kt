/*
 * Compile-time and top-level settings shared across the app: server base URL, content paths,
 * reseller and assessment text, colors, notification channel IDs and a Bluetooth visibility flag.
 */
package com.melrorel.shared

//Url for server environment
const val BASE_URL : String = "https://server.example"

const val PATH_TO_PROFILE_PIC = "/user_content/profiles/"
const val PATH_TO_RESOURCES = "/user_content/resources/"
const val PATH_TO_MAP_ICONS = "https://maps.google.com/mapfiles/ms/icons/"
const val PATH_TO_HEADER_LOGO = "/user_content/logos/"

//reseller info
const val RESELLER_NAME = "Example Reseller"
/**
 * This is a nullable val rather than a const because Kotlin const values cannot be nullable.
 */
val RESELLER_TERMS: String? = null

//Assessment terms
val ASSESSMENT_TERMS: String? = null
//App Color
const val APP_COLOR_PRIMARY = "#3071CC"
val APP_COLOR_QUICK_CHATS: String? = null
const val APP_COLOR_EMERGENCY = "#FF0000"

//Notifications
const val PRIMARY_NOTIFICATION_CHANNEL_ID = "primary_notification_channel"
const val PRIORITY_NOTIFICATION_CHANNEL_ID = "priority_notification_channel"

//Hide/Show Bluetooth
const val HIDE_BLUETOOTH = false
