/*
 * Updates a scan record's status, then settles the promise on the main dispatcher: resolved with
 * the helper's result, or rejected as UPDATE_STATUS_ERROR.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateScanStatusAndResolve(helper: BeaconDatabaseHelper, scanData: String, status: String, promise: Promise) {
    try {
        val success = helper.updateScanStatus(scanData, status)
        withContext(Dispatchers.Main) {
            promise.resolve(success)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // Exceptions from the helper are caught here rather than escaping the coroutine.
            promise.reject("UPDATE_STATUS_ERROR", e.message ?: "更新状态失败", e)
        }
    }
}
