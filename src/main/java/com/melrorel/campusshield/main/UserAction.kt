package com.melrorel.campusshield.main

/**
 * One entry of the home screen's action scroller. action names what a tap does.
 */
data class UserAction(val label: String, val icon: String, val action: String)
