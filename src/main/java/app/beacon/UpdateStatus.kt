/*
 * Sets the status of every encounter row with the given beacon_id after checking that the value is
 * allowed, and returns whether any row matched.
 */
package app.beacon

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import expo.modules.meetounatives.BeaconDatabaseHelper

/**
 * 更新状态操作类
 */
class UpdateStatus(
    private val dbHelper: BeaconDatabaseHelper,
    private val newStatus: String,
    private val beaconId: String
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            // 验证状态值
            val validStatuses = listOf("alive", "to_submit", "to_delete")
            // Any string starting with "error" passes, for example "error: timeout". The check
            // runs inside the transaction, so a rejection ends it with no write.
            if (!validStatuses.contains(newStatus) && !newStatus.startsWith("error")) {
                throw IllegalArgumentException("状态必须是 'alive', 'to_submit', 'to_delete' 或以 'error' 开头")
            }

            val values = ContentValues().apply {
                put("status", newStatus)
            }

            val updated = db.update(
                "jijin_encounters",
                values,
                "beacon_id = ?",
                arrayOf(beaconId)
            )
            
            db.setTransactionSuccessful()
            // Returns false when no row has this beacon_id.
            return updated > 0
        } catch (e: Exception) {
            throw e
        } finally {
            db.endTransaction()
        }
    }
}
