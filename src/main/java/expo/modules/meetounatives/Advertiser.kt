/*
 * Starts BLE advertising for a given bid. It checks the Bluetooth permissions on Android 12 and
 * later, requires an enabled adapter and reads bid from params. It then renames the adapter to
 * "jj" plus the bid and starts BeaconService with a start action and the bid as an extra. Every
 * failure is thrown as an Exception, and the single catch turns it into a promise rejection with
 * code BEACON_ERROR. Success resolves with true.
 */
package expo.modules.meetounatives

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

class Advertiser {
    companion object {
        fun startAdvertisingBeacon(context: Context, params: Map<String, Any>, promise: BeaconPromise) {
            try {
                // 检查权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Both ADVERTISE and CONNECT must be granted. Below Android 12 no runtime
                    // check is made here.
                    val hasAdvertise = context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                    val hasConnect = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    if (!hasAdvertise || !hasConnect) {
                        throw Exception("\u7f3a\u5c11BLUETOOTH_ADVERTISE\u6216BLUETOOTH_CONNECT\u6743\u9650\uff0c\u8bf7\u5728\u5e94\u7528\u8bbe\u7f6e\u4e2d\u6388\u4e88\u6743\u9650")
                    }
                }

                // 检查蓝牙适配器
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                // The adapter is null on devices without Bluetooth, and it is rejected the same
                // way as when it is switched off.
                val bluetoothAdapter = bluetoothManager.adapter
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    throw Exception("Bluetooth\u672a\u542f\u7528\u6216\u4e0d\u652f\u6301")
                }

                // The safe cast rejects a bid that is not a String, such as the number 42, exactly
                // as if it were missing.
                val bidString = params["bid"] as? String
                if (bidString == null) {
                    throw Exception("\u7f3a\u5c11bid\u53c2\u6570")
                }

                val intent = Intent(context, BeaconService::class.java).apply {
                    action = "expo.modules.meetounatives.START_ADVERTISE"
                    putExtra("bid_string", bidString)
                }
                // 设置BLE广播名称
                val localName = "jj${bidString}"
                // Example: bid "abc" gives the adapter the name "jjabc". It is renamed before the
                // service is started.
                bluetoothAdapter.name = localName
                // From Android 8 a foreground-service start is used, and plain startService is
                // used below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                promise.resolve(true)
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                promise.reject("BEACON_ERROR", e.message ?: "\u672a\u77e5\u9519\u8bef", e)
            }
        }
    }
}
