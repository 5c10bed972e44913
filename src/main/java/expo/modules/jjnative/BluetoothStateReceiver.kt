/*
 * A singleton broadcast receiver that filters Bluetooth adapter state-change broadcasts and passes
 * the on, off and turning states to one settable listener.
 */
package expo.modules.jjnative

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

object BluetoothStateReceiver : BroadcastReceiver() {

    /**
     * Only one listener can be set at a time. While it is null, broadcasts are still received but
     * dropped.
     */
    var listener: BluetoothStateListener? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
        // A missing extra yields BluetoothAdapter.ERROR, which falls to the else branch and is
        // only logged.
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        if (context == null) {
            Log.w("BluetoothStateReceiver", "onReceive: context is null, skip callback.")
            return
        }
        when (state) {
            BluetoothAdapter.STATE_ON,
            BluetoothAdapter.STATE_OFF,
            BluetoothAdapter.STATE_TURNING_ON,
            BluetoothAdapter.STATE_TURNING_OFF -> listener?.onBluetoothStateChanged(state)
            else -> Log.d("BluetoothStateReceiver", "Unhandled bluetooth state: $state")
        }
    }
}
