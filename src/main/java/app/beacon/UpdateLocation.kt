/*
 * Sets the latest location and update time on every encounter row with the given beacon_id,
 * returning whether any row matched.
 */
package app.beacon

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import expo.modules.meetounatives.BeaconDatabaseHelper

/**
 * 更新位置信息操作类
 */
class UpdateLocation(
    private val dbHelper: BeaconDatabaseHelper,
    private val beaconId: String,
    private val lat: Double?,
    private val lng: Double?,
    private val timestamp: Long?
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            val values = ContentValues().apply {
                if (lat != null) put("updated_location_latitude", lat)  // 数据库字段是 REAL，直接传递 double，不转换为 String
                if (lng != null) put("updated_location_longitude", lng)  // 数据库字段是 REAL，直接传递 double，不转换为 String
                // A null coordinate leaves that column unchanged, but updated_at is always
                // written, so a call with both coordinates null still moves the update time.
                put("updated_at", timestamp ?: System.currentTimeMillis())
            }
            
            val updated = db.update(
                "jijin_encounters",
                values,
                "beacon_id = ?",
                arrayOf(beaconId)
            )
            
            db.setTransactionSuccessful()
            // Returns true if at least one row carried this beacon_id.
            return updated > 0
        } catch (e: Exception) {
            throw e
        } finally {
            db.endTransaction()
        }
    }
}
