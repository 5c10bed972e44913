/*
 * Drops one of two whitelisted tables. Only for jijin_encounters with createIndexes set does it
 * recreate the table with its schema and two indexes. For beacon_submits, or when createIndexes is
 * false, the table is dropped and not recreated. All steps share one transaction.
 */
package app.beacon

import android.database.sqlite.SQLiteDatabase
import expo.modules.meetounatives.BeaconDatabaseHelper

/**
 * 重建表操作类
 */
class RecreateTable(
    private val tableName: String,
    private val dbHelper: BeaconDatabaseHelper,
    private val createIndexes: Boolean
) : () -> Unit {
    override operator fun invoke() {
        // 白名单检查：只允许重建已知的表
        val allowedTables = setOf("jijin_encounters", "beacon_submits")
        // The match is exact and case-sensitive with no trimming, and a rejected name throws
        // before the database is opened.
        if (!allowedTables.contains(tableName)) {
            throw IllegalArgumentException("Unsupported table name: $tableName")
        }
        
        val db: SQLiteDatabase = dbHelper.writableDatabase
        try {
            db.beginTransaction()
            // 删除表
            db.execSQL("DROP TABLE IF EXISTS $tableName")
            
            // 仅对 jijin_encounters 按需重建表及索引
            if (createIndexes && tableName == "jijin_encounters") {
                // These columns are the ones that QueryEncounters reads and that UpsertEncounter
                // and the update classes write.
                db.execSQL("""
            CREATE TABLE IF NOT EXISTS jijin_encounters (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                created_at INTEGER,
                beacon_id TEXT,
                rssi_max INTEGER,
                tx_power INTEGER,
                meet_at INTEGER,
                meet_location_longitude REAL,
                meet_location_latitude REAL,
                updated_location_longitude REAL,
                updated_location_latitude REAL,
                updated_at INTEGER,
                updated_rssi INTEGER,
                status TEXT
            )
        """)
                // The updated_at index matches the range filter and ordering in QueryEncounters;
                // the beacon_id index matches the beacon_id lookups in the update and upsert
                // classes.
                db.execSQL("""
            CREATE INDEX IF NOT EXISTS idx_timestamp ON jijin_encounters (updated_at)
        """)
                db.execSQL("""
            CREATE INDEX IF NOT EXISTS idx_beacon_id ON jijin_encounters (beacon_id)
        """)
            }
            
            // If any CREATE fails, this line is skipped and the preceding DROP is rolled back too,
            // leaving the old table in place.
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            throw e
        } finally {
            db.endTransaction()
        }
    }
}
