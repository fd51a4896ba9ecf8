/*
 * Holds compile-time app identity values and white-label switches. As const vals they are inlined
 * at each use, so a change needs a rebuild of the code that reads them.
 */
package com.melrorel.campusshield

const val APP_NAME = "CampusShield"

const val APP_STORE_URL = "https://apps.apple.com/us/app/campusshield/id1019136154?ls=1"
const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.campus_shield"

const val PACKAGE_NAME = "com.campus_shield"

// White label settings
const val IS_WHITE_LABEL: Boolean = false
const val ACCESS_POINT_SUBMITTING_ENABLED: Boolean = false
const val IGNORE_SERVERSIDE_EMAIL_DOMAINS: Boolean = false
const val WHITE_LABEL_EMAIL_DOMAINS: String = ""
const val INSTITUTION_IDS: String = ""
