/*
 * Runs the location update in the caller's coroutine context, then settles the promise on the main
 * dispatcher: resolved with the helper's returned flag, or rejected as UPDATE_LOCATION_ERROR.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateBeaconLocationAndResolve(
    helper: BeaconDatabaseHelper,
    beaconId: String,
    latitude: Double?,
    longitude: Double?,
    updatedAt: Long?,
    promise: Promise
) {
    try {
        val success = helper.updateLocation(beaconId, latitude, longitude, updatedAt)
        withContext(Dispatchers.Main) {
            promise.resolve(success)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // A null exception message falls back to a fixed text.
            promise.reject("UPDATE_LOCATION_ERROR", e.message ?: "更新定位失败", e)
        }
    }
}
