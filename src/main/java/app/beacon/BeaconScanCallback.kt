/*
 * Keeps only BLE scan results whose advertised name starts with "jj", attaches the service's last
 * known location, and writes one scan row per result through the service's database helper on an
 * IO coroutine.
 */
package app.beacon

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.location.Location
import android.util.Log

import expo.modules.meetounatives.BeaconService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BeaconScanCallback(private val service: BeaconService) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val record = result.scanRecord ?: return
        val deviceName = record.deviceName ?: return
        if (!deviceName.startsWith("jj")) return

        // This is read on the callback thread; if both sources give null, the row is still written
        // with null coordinates.
        val location: Location? = service.lastLocation ?: service.fetchLastLocation()

        result.device.name
        result.device.address
        result.rssi

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Strip "jj" prefix from device name
                val beaconId = deviceName.removePrefix("jj")
                // For a name "jj42" the stored beacon ID is "42"; insert errors are only logged
                // and never rethrown.
                service.dbHelper.insertScan(
                    beaconId = beaconId,
                    rssi = result.rssi,
                    txPower = result.txPower,
                    timestamp = System.currentTimeMillis(),
                    latitude = location?.latitude,
                    longitude = location?.longitude
                )
            } catch (e: Exception) {
                Log.e("BeaconScanCallback", e.message, e)
            }
        }
    }
}
