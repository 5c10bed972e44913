/*
 * Advertising callback whose start failure and success handlers both ignore their arguments.
 */
package app.beacon

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings

class AdvertiseListener : AdvertiseCallback() {
    override fun onStartFailure(errorCode: Int) {
    }
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
    }
}
