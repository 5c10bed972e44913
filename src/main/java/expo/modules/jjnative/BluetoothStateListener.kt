/*
 * Callback contract receiving raw BluetoothAdapter state integers from the broadcast receiver.
 */
package expo.modules.jjnative

interface BluetoothStateListener {
    fun onBluetoothStateChanged(state: Int)
}
