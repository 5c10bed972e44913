/*
 * Deletes the beacon database, then settles the promise on the main dispatcher with true or an
 * error.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除数据库的异步任务
 *
 * 结果和错误都在主线程上交给 promise
 */
class DeleteDatabaseTask(
    private val dbHelper: BeaconDatabaseHelper,
    private val promise: Promise
) {
    suspend fun run() {
        try {
            dbHelper.deleteDatabase()
            withContext(Dispatchers.Main) {
                promise.resolve(true)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                promise.reject("DELETE_DB_ERROR", e.message ?: "删除数据库失败", e)
            }
        }
    }
}
