/*
 * Applies a map of column names to values to every encounter row with the given beacon_id. Each
 * column must appear in the helper's updatableColumns, and each value is converted to a
 * ContentValues type. updated_at is stamped with the current time unless the map supplies it.
 * Returns true when at least one row changed.
 */
package app.beacon

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import expo.modules.meetounatives.BeaconDatabaseHelper

/**
 * 更新列操作类
 */
class UpdateColumns(
    private val dbHelper: BeaconDatabaseHelper,
    private val updatedData: Map<String, Any?>,
    private val beaconId: String
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            val contentValues = ContentValues()
            
            // 根据值的类型选择合适的 ContentValues 方法
            for ((column, value) in updatedData) {
                // 安全检查：确保列名在允许的列表中，防止SQL注入
                if (!dbHelper.updatableColumns.contains(column)) {
                    // A single bad column throws inside the transaction, so nothing from the map
                    // is written.
                    throw IllegalArgumentException("Unsupported column: $column")
                }
                
                // Float is widened to Double and Boolean is stored as 1 or 0; any other type, such
                // as a list, throws and rolls back.
                when (value) {
                    null -> contentValues.putNull(column)
                    is String -> contentValues.put(column, value)
                    is Int -> contentValues.put(column, value)
                    is Long -> contentValues.put(column, value)
                    is Double -> contentValues.put(column, value)
                    is Float -> contentValues.put(column, value.toDouble())
                    is Boolean -> contentValues.put(column, if (value) 1 else 0)
                    else -> {
                        // 不支持的类型抛出异常
                        throw IllegalArgumentException("Unsupported value type for $column: ${value?.javaClass?.simpleName ?: "null"}")
                    }
                }
            }
            
            // 自动更新 updated_at 时间戳（如果未提供）
            if (!contentValues.containsKey("updated_at")) {
                // For example, {status: "alive"} also sets updated_at to now, while a map that
                // includes updated_at keeps the caller's value.
                contentValues.put("updated_at", System.currentTimeMillis())
            }

            // Even an empty map reaches this point with only updated_at set; every row sharing the
            // beacon_id is updated.
            val updated = db.update(
                "jijin_encounters",
                contentValues,
                "beacon_id = ?",
                arrayOf(beaconId)
            )
            
            db.setTransactionSuccessful()
            // Returns false when no row has this beacon_id; the transaction still commits, with
            // nothing changed.
            return updated > 0
        } catch (e: Exception) {
            throw e
        } finally {
            db.endTransaction()
        }
    }
}
