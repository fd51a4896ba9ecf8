/*
 * Bluetooth button sent at check-in, with its uuid and its name as nickname.
 */
package com.melrorel.shared.models

data class BluetoothButton(
    val uuid: String = "",
    val nickname: String? = null
)
