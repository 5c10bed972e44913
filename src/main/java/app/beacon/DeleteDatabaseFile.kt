/*
 * Removes the database file from disk after first closing the helper's connection. Errors from
 * closing are ignored, and the result of delete is not checked, so callers get no sign that either
 * step failed.
 */
package app.beacon

import expo.modules.meetounatives.BeaconDatabaseHelper
import java.io.File

/**
 * 删除数据库文件操作类（完整删除文件，不只是删除表）
 */
class DeleteDatabaseFile(
    private val dbHelper: BeaconDatabaseHelper
) : () -> Unit {
    override operator fun invoke() {
        // 先关闭数据库连接
        try {
            dbHelper.close()
        } catch (e: Exception) {
            // 忽略关闭时的异常，继续删除文件
        }

        // 删除数据库文件（删除失败时不抛出异常）
        val dbFile = File(dbHelper.appContext.filesDir, "SQLite/jijin.db")
        if (dbFile.exists()) {
            dbFile.delete()
        }
    }
}
