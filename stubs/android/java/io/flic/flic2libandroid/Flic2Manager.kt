// Stand-in for the Flic 2 button SDK, a device SDK that no registry here serves: only the members
// the app calls. A run sets the paired buttons (buttons), puts a new button in range for the next
// scan (buttonInRange) and presses a button (Flic2Button.press).
package io.flic.flic2libandroid

import android.content.Context
import android.os.Handler

class Flic2Manager private constructor() {
    val buttons: MutableList<Flic2Button> = mutableListOf()
    var buttonInRange: Flic2Button? = null

    /** Pairs the button in range, or fails when there is none. */
    fun startScan(callback: Flic2ScanCallback) {
        val button = buttonInRange
        buttonInRange = null
        if (button == null) {
            callback.onComplete(Flic2ScanCallback.RESULT_FAILED_NO_NEW_BUTTONS_FOUND, 0, null)
        } else {
            buttons.add(button)
            callback.onComplete(Flic2ScanCallback.RESULT_SUCCESS, 0, button)
        }
    }

    fun forgetButton(button: Flic2Button) {
        buttons.remove(button)
    }

    companion object {
        private var instance: Flic2Manager? = null

        /** Keeps the manager, with its paired buttons, once there is one: the device keeps its pairings. */
        fun initAndGetInstance(context: Context, handler: Handler): Flic2Manager =
            instance ?: Flic2Manager().also { instance = it }

        fun getInstance(): Flic2Manager = instance!!
    }
}

class Flic2Button(val uuid: String) {
    var name: String? = null
    private val listeners = mutableListOf<Flic2ButtonListener>()

    fun connect() {}

    fun addListener(listener: Flic2ButtonListener) {
        listeners.add(listener)
    }

    /** A single click, as the button reports it. */
    fun press() {
        listeners.forEach { it.onButtonClickOrHold(this, false, false, System.currentTimeMillis(), true, false) }
    }
}

abstract class Flic2ButtonListener {
    open fun onButtonClickOrHold(button: Flic2Button, wasQueued: Boolean, lastQueued: Boolean, timestamp: Long, isClick: Boolean, isHold: Boolean) {}
}

interface Flic2ScanCallback {
    fun onComplete(result: Int, subCode: Int, button: Flic2Button?)

    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_FAILED_NO_NEW_BUTTONS_FOUND = 2
    }
}
