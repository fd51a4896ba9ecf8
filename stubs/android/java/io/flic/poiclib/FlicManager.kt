// Stand-in for the older Flic button SDK, a device SDK that no registry here serves: only the
// members the app calls. A run sets the known buttons (knownButtons) and the Bluetooth state
// (bluetoothState), whose change reaches the listener as the device's state change would.
package io.flic.poiclib

import android.bluetooth.BluetoothAdapter
import android.content.Context

class FlicButton

interface FlicManagerListener {
    fun onBluetoothStateChange(bluetoothState: Int)
    fun onBdAddrRangeSyncFailed()
    fun onFoundUnknownButton(bdAddr: String?, isPrivateMode: Boolean)
    fun onStartScanFailed(): Boolean
    fun onDiscover(bdAddr: String?, rssi: Int, isPrivateMode: Boolean, revision: Int)
}

class FlicManager private constructor() {
    val knownButtons: MutableList<FlicButton> = mutableListOf()
    private var listener: FlicManagerListener? = null

    var bluetoothState: Int = BluetoothAdapter.STATE_ON
        set(value) {
            field = value
            listener?.onBluetoothStateChange(value)
        }

    fun setEventListener(listener: FlicManagerListener) {
        this.listener = listener
    }

    companion object {
        private var manager: FlicManager? = null

        /** Keeps the manager, with its known buttons, once there is one. */
        fun init(context: Context, appId: String, appSecret: String) {
            if (manager == null) manager = FlicManager()
        }

        fun getManager(): FlicManager = manager!!
    }
}
