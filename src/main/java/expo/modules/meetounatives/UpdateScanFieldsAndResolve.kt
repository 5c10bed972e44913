/*
 * Applies a partial update of scan fields to one beacon, then hands the helper's return value or
 * the caught exception to the shared resolve and reject helpers on the main dispatcher.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 局部更新指定 beacon 的扫描字段，成功时在主线程回传更新结果，失败时回传 error。
 */
suspend fun updateScanFieldsAndResolve(
    dbHelper: BeaconDatabaseHelper,
    beaconId: String,
    fields: Map<String, Any?>,
    promise: Promise,
) {
    try {
        val affected = dbHelper.updateScanFields(beaconId, fields)
        withContext(Dispatchers.Main) { resolveUpdateFields(promise, affected) }
    } catch (error: Exception) {
        withContext(Dispatchers.Main) { rejectUpdateFields(promise, error) }
    }
}
