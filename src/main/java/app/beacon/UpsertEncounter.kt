/*
 * Records a sighting of a beacon. It looks up the newest row for the beacon_id and refreshes that
 * row's latest rssi, time and location. It inserts a new row with status to_submit when no row
 * exists or the newest one is marked to_delete. The lookup and the write share one transaction.
 */
package app.beacon

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import expo.modules.meetounatives.BeaconDatabaseHelper

/**
 * 更新或插入遭遇记录操作类
 */
class UpsertEncounter(
    private val dbHelper: BeaconDatabaseHelper,
    private val beaconId: String?,
    private val ts: Long,
    private val lat: Double?,
    private val lng: Double?,
    private val rssi: Int,
    private val txPower: Int?
) : () -> Unit {
    override operator fun invoke() {
        val db: SQLiteDatabase = dbHelper.writableDatabase
        var cursor: Cursor? = null
        try {
            db.beginTransaction()
            // 清理 beaconId 中的 NULL 字节
            val cleanBeaconId = (beaconId ?: "").replace("\u0000", "")
            
            // 查询相同 beacon_id 的最新一条记录
            cursor = db.query(
                "jijin_encounters",
                arrayOf("id", "meet_at", "status"),
                "beacon_id = ?",
                arrayOf(cleanBeaconId),
                null,
                null,
                "created_at DESC",
                "1"
            )
            
            // 缺失的坐标按 0.0 处理
            val longitude = lng ?: 0.0
            val latitude = lat ?: 0.0
            var recordExists = false
            var existingId = 0L
            var existingStatus: String? = null
            
            // Only the newest row by created_at is examined, and a NULL status counts as not
            // to_delete, so such a row is updated.
            if (cursor.moveToFirst()) {
                existingStatus = if (cursor.getColumnIndex("status") >= 0 && 
                    !cursor.isNull(cursor.getColumnIndex("status"))) {
                    cursor.getString(cursor.getColumnIndex("status"))
                } else {
                    null
                }
                
                // 如果状态不是 to_delete，则更新记录
                if (existingStatus != "to_delete") {
                    // A newest row marked to_delete leaves recordExists false, so a fresh row is
                    // inserted instead of reviving the old one.
                    recordExists = true
                    existingId = cursor.getLong(cursor.getColumnIndex("id"))
                }
            }
            
            if (recordExists) {
                // 更新现有记录
                val updateValues = ContentValues().apply {
                    // Only the updated_* fields move; rssi_max, meet_at and the meet location keep
                    // their first values. For example, readings of -60 then -50 leave rssi_max at
                    // -60.
                    put("updated_rssi", rssi)
                    put("updated_at", ts)
                    put("updated_location_longitude", longitude)
                    put("updated_location_latitude", latitude)
                }
                db.update(
                    "jijin_encounters",
                    updateValues,
                    "id = ?",
                    arrayOf(existingId.toString())
                )
            } else {
                // 插入新记录
                val insertValues = ContentValues().apply {
                    put("created_at", ts)
                    put("beacon_id", cleanBeaconId)
                    put("rssi_max", rssi)
                    // tx_power 为 null 时使用默认值 -1
                    put("tx_power", txPower ?: -1)
                    // In a new row, the meet and updated fields start equal, taken from the same
                    // ts and coordinates.
                    put("meet_at", ts)
                    put("meet_location_longitude", longitude)
                    put("meet_location_latitude", latitude)
                    put("updated_location_longitude", longitude)
                    put("updated_location_latitude", latitude)
                    put("updated_at", ts)
                    put("updated_rssi", rssi)
                    put("status", "to_submit")
                }
                db.insert("jijin_encounters", null, insertValues)
            }
            
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            throw e
        } finally {
            // The cursor is closed whether or not the query or the writes threw, and before
            // endTransaction commits or rolls back.
            cursor?.close()
            db.endTransaction()
        }
    }
}
