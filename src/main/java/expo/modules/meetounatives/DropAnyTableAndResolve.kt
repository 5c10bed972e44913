/*
 * Drops the named table through the helper on the calling dispatcher, then settles the promise on
 * the main dispatcher.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除任意表，OK 传 true / Err 传 error。
 */
suspend fun dropAnyTableAndResolve(
    dbHelper: BeaconDatabaseHelper,
    tableName: String,
    promise: Promise,
) {
    try {
        dbHelper.dropAnyTable(tableName)
        withContext(Dispatchers.Main) { promise.resolve(true) }
    } catch (error: Exception) {
        withContext(Dispatchers.Main) {
            // A null exception message falls back to the fixed Chinese text.
            promise.reject("DROP_ANY_TABLE_ERROR", error.message ?: "删除任意表失败", error)
        }
    }
}
