/*
 * Drops a named or default table through the helper, then settles the promise on the main
 * dispatcher with true or a rejection.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除表（表名为空时删除默认表），OK 传 true / Err 传 error。
 */
suspend fun dropTableAndResolve(
    dbHelper: BeaconDatabaseHelper,
    tableName: String?,
    recreate: Boolean,
    promise: Promise,
) {
    try {
        // Null, empty or whitespace-only names all take the default-table branch, and recreate is
        // passed either way.
        if (!tableName.isNullOrBlank()) {
            dbHelper.dropTable(tableName, recreate)
        } else {
            dbHelper.dropTable(recreate = recreate)
        }
        withContext(Dispatchers.Main) { promise.resolve(true) }
    } catch (error: Exception) {
        withContext(Dispatchers.Main) {
            promise.reject("DROP_TABLE_ERROR", error.message ?: "删除表失败", error)
        }
    }
}
