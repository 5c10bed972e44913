/*
 * Deletes old scans that match a timestamp and an optional status, then reports true or
 * CLEAN_SCANS_ERROR to the promise on the main dispatcher.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OldScansCleanupTask(
    private val dbHelper: BeaconDatabaseHelper,
    private val timestamp: Long,
    private val status: String?,
    private val promise: Promise
) {

    /**
     * The deletion runs on the caller's dispatcher, and only the promise calls switch to Main.
     */
    suspend fun run() {
        try {
            dbHelper.deleteOldScans(timestamp, status)
            withContext(Dispatchers.Main) {
                promise.resolve(true)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                promise.reject("CLEAN_SCANS_ERROR", e.message ?: "清理旧数据失败", e)
            }
        }
    }
}
