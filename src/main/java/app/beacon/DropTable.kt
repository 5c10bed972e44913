/*
 * Drops a table by name after checking that the trimmed name is non-empty and contains only
 * letters, digits and underscores. The drop runs in its own transaction.
 */
package app.beacon

import android.database.sqlite.SQLiteDatabase
import expo.modules.meetounatives.BeaconDatabaseHelper

/**
 * 删除表操作类
 */
class DropTable(
    private val tableName: String,
    private val dbHelper: BeaconDatabaseHelper
) : () -> Unit {
    override operator fun invoke() {
        // 安全检查：校验表名，防止SQL注入
        val safeTableName = tableName.trim()
        // The trimmed name is what gets dropped, so " foo " drops foo; blank input is rejected
        // before the database is opened.
        if (safeTableName.isEmpty()) {
            throw IllegalArgumentException("Table name cannot be empty")
        }
        
        // 只允许字母、数字和下划线
        if (!safeTableName.matches(Regex("^[A-Za-z0-9_]+$"))) {
            throw IllegalArgumentException("Invalid table name: $tableName")
        }
        
        val db: SQLiteDatabase = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            // 使用安全的表名（经过验证）
            // 注意：SQL的DROP TABLE语句中表名不能通过参数绑定，必须直接拼接
            // 但由于我们已经验证了表名只包含安全字符，所以是安全的
            val sql = "DROP TABLE IF EXISTS $safeTableName"
            // IF EXISTS makes dropping a missing table a no-op rather than an error.
            db.execSQL(sql)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            throw e
        } finally {
            db.endTransaction()
        }
    }
}
