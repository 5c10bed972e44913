/*
 * Queries scans by timestamp, limit and optional status through the helper, then delivers the
 * result or a GET_SCANS_ERROR rejection to the promise on the main dispatcher.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 查询扫描结果的异步任务
 *
 * 该任务接受以下参数：
 * @param timestamp 时间戳，查询这个时间戳之后的扫描结果
 * @param limit 限制数量
 * @param status 按状态筛选
 */
class ScanQueryTask(
    private val dbHelper: BeaconDatabaseHelper,
    private val timestamp: Long,
    private val limit: Int,
    private val status: String?,
    private val promise: Promise
) {
    suspend fun run() {
        try {
            // The query runs on the dispatcher that called run(), and only the promise settlement
            // moves to Main.
            val result = dbHelper.getScansAfterTimestamp(timestamp, limit, status)
            withContext(Dispatchers.Main) {
                promise.resolve(result)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                promise.reject("GET_SCANS_ERROR", e.message ?: "获取扫描结果失败", e)
            }
        }
    }
}
