/*
 * Deletes encounter rows created strictly before a cutoff time, optionally only those with one
 * status, inside a single transaction on the writable database.
 */
package app.beacon

import android.database.sqlite.SQLiteDatabase
import expo.modules.meetounatives.BeaconDatabaseHelper

/**
 * 删除指定时间之前的记录操作类
 */
class DeleteEncountersBefore(
    private val dbHelper: BeaconDatabaseHelper,
    private val statusFilter: String?,
    private val cutoffTime: Long
) : () -> Unit {
    override operator fun invoke() {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            // The clause and the argument array must stay aligned: there are two placeholders only
            // when statusFilter is set. For example, cutoff 1000 with filter "to_delete" gives the
            // arguments ["1000", "to_delete"].
            val whereClause = if (statusFilter != null) {
                "created_at < ? AND status = ?"
            } else {
                "created_at < ?"
            }
            
            val whereArgs = if (statusFilter != null) {
                arrayOf(cutoffTime.toString(), statusFilter)
            } else {
                arrayOf(cutoffTime.toString())
            }

            db.delete("jijin_encounters", whereClause, whereArgs)
            // The transaction commits only if this line is reached; if delete throws,
            // endTransaction rolls the deletion back.
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            throw e
        } finally {
            db.endTransaction()
        }
    }
}
