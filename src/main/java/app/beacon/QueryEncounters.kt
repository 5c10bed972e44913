/*
 * Reads encounter rows updated after a given time, newest update first, optionally filtered by
 * status and capped in count. Each row becomes a map keyed by column name. The selection text and
 * its arguments are built side by side so that each placeholder gets exactly one argument. Column
 * positions are looked up once per cursor and reused for every row.
 */
package app.beacon

import expo.modules.meetounatives.BeaconDatabaseHelper

/**
 * 查询最近遭遇操作类
 */
class QueryEncounters(
    private val dbHelper: BeaconDatabaseHelper,
    private val sinceTime: Long,
    private val statusFilter: String?,
    private val limit: Int
) : () -> List<Map<String, Any>> {
    override operator fun invoke(): List<Map<String, Any>> {
        val db = dbHelper.readableDatabase
        
        // The comparison is strict, so a row whose updated_at equals sinceTime is excluded.
        val selection = StringBuilder("updated_at > ?")
        val selectionArgs = mutableListOf<String>()
        selectionArgs.add(sinceTime.toString())
        
        if (statusFilter != null) {
            selection.append(" AND status = ?")
            selectionArgs.add(statusFilter)
        }
        
        // A limit of zero or less passes null and returns every matching row; for example, a limit
        // of 50 becomes the string "50".
        val cursor = db.query(
            "jijin_encounters",
            null,
            selection.toString(),
            selectionArgs.toTypedArray(),
            null,
            null,
            "updated_at DESC",
            if (limit > 0) limit.toString() else null
        )
        
        val results = mutableListOf<Map<String, Any>>()
        // use closes the cursor even if reading a row throws.
        cursor.use {
            // getColumnIndex gives -1 for a column the result lacks; the guarded fields below then
            // leave that key out of the row map.
            val idIndex = cursor.getColumnIndex("id")
            val createdAtIndex = cursor.getColumnIndex("created_at")
            val beaconIdIndex = cursor.getColumnIndex("beacon_id")
            val rssiMaxIndex = cursor.getColumnIndex("rssi_max")
            val txPowerIndex = cursor.getColumnIndex("tx_power")
            val meetAtIndex = cursor.getColumnIndex("meet_at")
            val meetLongitudeIndex = cursor.getColumnIndex("meet_location_longitude")
            val meetLatitudeIndex = cursor.getColumnIndex("meet_location_latitude")
            val updatedLongitudeIndex = cursor.getColumnIndex("updated_location_longitude")
            val updatedLatitudeIndex = cursor.getColumnIndex("updated_location_latitude")
            val updatedAtIndex = cursor.getColumnIndex("updated_at")
            val updatedRssiIndex = cursor.getColumnIndex("updated_rssi")
            val statusIndex = cursor.getColumnIndex("status")
            
            while (cursor.moveToNext()) {
                val row = mutableMapOf<String, Any>()
                if (idIndex >= 0) row["id"] = cursor.getLong(idIndex)
                if (createdAtIndex >= 0) row["created_at"] = cursor.getLong(createdAtIndex)
                // Unlike the numeric fields, beacon_id is always present in the map, with ""
                // standing in for NULL or a missing column.
                row["beacon_id"] = if (beaconIdIndex >= 0 && !cursor.isNull(beaconIdIndex)) cursor.getString(beaconIdIndex) else ""
                if (rssiMaxIndex >= 0) row["rssi_max"] = cursor.getInt(rssiMaxIndex)
                if (txPowerIndex >= 0) row["tx_power"] = cursor.getInt(txPowerIndex)
                if (meetAtIndex >= 0) row["meet_at"] = cursor.getLong(meetAtIndex)
                if (meetLongitudeIndex >= 0) row["meet_location_longitude"] = cursor.getDouble(meetLongitudeIndex)
                if (meetLatitudeIndex >= 0) row["meet_location_latitude"] = cursor.getDouble(meetLatitudeIndex)
                if (updatedLongitudeIndex >= 0) row["updated_location_longitude"] = cursor.getDouble(updatedLongitudeIndex)
                if (updatedLatitudeIndex >= 0) row["updated_location_latitude"] = cursor.getDouble(updatedLatitudeIndex)
                if (updatedAtIndex >= 0) row["updated_at"] = cursor.getLong(updatedAtIndex)
                if (updatedRssiIndex >= 0) row["updated_rssi"] = cursor.getInt(updatedRssiIndex)
                // status follows the same rule as beacon_id, so callers can filter on it without a
                // key check.
                row["status"] = if (statusIndex >= 0 && !cursor.isNull(statusIndex)) cursor.getString(statusIndex) else ""
                results.add(row)
            }
        }
        
        // An empty list means no row matched.
        return results
    }
}
