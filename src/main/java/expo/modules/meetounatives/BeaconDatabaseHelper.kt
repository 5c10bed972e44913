/*
 * Keeps one shared SQLite helper for beacon encounter records. It creates and migrates a single
 * encounters table with indexes on updated_at and beacon_id, and applies WAL and a busy timeout
 * each time the database opens. Every suspend data method wraps a command object built around this
 * helper and hands it to DbWorker.withDbContext. Each get*Database call increments a shared
 * counter, and closeDatabase decrements it on the DbWorker dispatcher, closing only when the count
 * reaches zero. Each open should therefore be paired with one closeDatabase call.
 */
package expo.modules.meetounatives

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.beacon.DbWorker
import app.beacon.DeleteDatabaseFile
import app.beacon.DeleteEncountersBefore
import app.beacon.DropTable
import app.beacon.QueryEncounters
import app.beacon.RecreateTable
import app.beacon.SqliteFilesContext
import app.beacon.UpdateColumns
import app.beacon.UpdateLocation
import app.beacon.UpdateStatus
import app.beacon.UpsertEncounter
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking

/**
 * The constructor is private, so instances come only from getInstance, and the context given to
 * SQLiteOpenHelper is wrapped in SqliteFilesContext.
 */
class BeaconDatabaseHelper private constructor(context: Context) : 
    SQLiteOpenHelper(SqliteFilesContext(context), DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val TAG = "BeaconDatabaseHelper"
        private const val DATABASE_VERSION = 4
        private const val DATABASE_NAME = "jijin.db"
        private const val TABLE_NAME = "jijin_encounters"
        private const val SUBMIT_TABLE_NAME = "beacon_submits"

        @Volatile
        private var instance: BeaconDatabaseHelper? = null
        /**
         * Counts get*Database calls on the helper; closeDatabaseInternal closes the helper only
         * when this count drops back to zero.
         */
        private val openCounter = AtomicInteger(0)
        
        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside synchronized stops two racing threads from each building a
         * helper. The application context is stored, not the caller's context.
         */
        fun getInstance(context: Context): BeaconDatabaseHelper {
            return instance ?: synchronized(this) {
                instance ?: BeaconDatabaseHelper(context.applicationContext).also {
                    instance = it
                    val sqliteFiles = File(context.applicationContext.filesDir, "SQLite/$DATABASE_NAME")
                    sqliteFiles.absolutePath
                    sqliteFiles.exists()
                }
            }
        }
         private const val CREATE_TABLE = """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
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
        """
        private const val CREATE_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_timestamp ON $TABLE_NAME (updated_at)
        """
        private const val CREATE_SCAN_DATA_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_beacon_id ON $TABLE_NAME (beacon_id)
        """
    }

    val appContext: Context = context.applicationContext

    /**
     * Lists every column of CREATE_TABLE except the autoincrement id.
     */
    val updatableColumns = setOf(
        "created_at",
        "beacon_id",
        "rssi_max",
        "tx_power",
        "meet_at",
        "meet_location_longitude",
        "meet_location_latitude",
        "updated_location_longitude",
        "updated_location_latitude",
        "updated_at",
        "updated_rssi",
        "status"
    )
    
    private fun applyPragmas(db: SQLiteDatabase) {
        try {
            db.execSQL("PRAGMA journal_mode=WAL;")
            db.execSQL("PRAGMA busy_timeout=3000;")
        } catch (e: Exception) {
            // PRAGMA failures are ignored
        }
    }

    /**
     * Runs only when the database file has no schema yet. Any failure is rethrown, so the open
     * fails instead of leaving a half-built schema.
     */
    override fun onCreate(db: SQLiteDatabase) {
        try {
            db.execSQL(CREATE_TABLE)
            db.execSQL(CREATE_INDEX)
            db.execSQL(CREATE_SCAN_DATA_INDEX)
            applyPragmas(db)
        } catch (e: Exception) {
            throw e
        }
    }
    
    /**
     * Any old version below 4 drops the table, so stored encounters are lost, and then rebuilds
     * it; for example, an upgrade from 3 to 4 starts with an empty table. Newer versions only
     * re-run index creation, which IF NOT EXISTS makes repeatable. The transaction rolls back a
     * partial rebuild.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.beginTransaction()
        try {
            if (oldVersion < 4) {
                db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
                db.execSQL(CREATE_TABLE)
                db.execSQL(CREATE_INDEX)
                db.execSQL(CREATE_SCAN_DATA_INDEX)
            } else {
                db.execSQL(CREATE_INDEX)
                db.execSQL(CREATE_SCAN_DATA_INDEX)
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            throw e
        } finally {
            db.endTransaction()
        }
    }
    
    /**
     * The counter rises on every call, even when SQLiteOpenHelper returns an already open
     * database.
     */
    override fun getWritableDatabase(): SQLiteDatabase {
        openCounter.incrementAndGet()
        return super.getWritableDatabase()
    }
    
    override fun getReadableDatabase(): SQLiteDatabase {
        openCounter.incrementAndGet()
        return super.getReadableDatabase()
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        try {
            val path = db.path
            if (path != null) {
                File(path).exists()
            }
            applyPragmas(db)
        } catch (e: Exception) {
            // failures while opening are ignored
        }
    }

    /**
     * Arguments reach UpsertEncounter in a different order from this signature: timestamp comes
     * before latitude and longitude, and rssi and txPower come last.
     */
    suspend fun insertScan(
        beaconId: String,
        rssi: Int,
        txPower: Int?,
        timestamp: Long,
        latitude: Double? = null,
        longitude: Double? = null
    ) {
        DbWorker.withDbContext(
            UpsertEncounter(this, beaconId, timestamp, latitude, longitude, rssi, txPower)
        )
    }

    suspend fun updateLocation(
        beaconId: String,
        latitude: Double?,
        longitude: Double?,
        updatedAt: Long? = null
    ): Boolean {
        return DbWorker.withDbContext(
            UpdateLocation(this, beaconId, latitude, longitude, updatedAt)
        )
    }

    suspend fun updateScanFields(
        beaconId: String,
        fields: Map<String, Any?>
    ): Boolean {
        return DbWorker.withDbContext(
            UpdateColumns(this, fields, beaconId)
        )
    }

    suspend fun updateScanStatus(scanData: String, status: String): Boolean {
        return DbWorker.withDbContext(
            UpdateStatus(this, status, scanData)
        )
    }

    suspend fun deleteOldScans(timestamp: Long, status: String? = null) {
        DbWorker.withDbContext(
            DeleteEncountersBefore(this, status, timestamp)
        )
    }

    /**
     * With no arguments this targets the encounters table and asks for it to be recreated.
     */
    suspend fun dropTable(tableName: String = TABLE_NAME, recreate: Boolean = true) {
        DbWorker.withDbContext(
            RecreateTable(tableName, this, recreate)
        )
    }

    suspend fun dropAnyTable(tableName: String) {
        DbWorker.withDbContext(
            DropTable(tableName, this)
        )
    }
    suspend fun deleteDatabase() {
        DbWorker.withDbContext(
            DeleteDatabaseFile(this)
        )
    }

    /**
     * Returns each matching row as a map from column name to value, as produced by
     * QueryEncounters.
     */
    suspend fun getScansAfterTimestamp(timestamp: Long, limit: Int = 0, status: String? = null): List<Map<String, Any?>> {
        return DbWorker.withDbContext(
            QueryEncounters(this, timestamp, status, limit)
        )
    }

    /**
     * close() runs only when the decrement lands exactly on zero.
     */
    fun closeDatabaseInternal() {
        val remaining = openCounter.decrementAndGet()
        if (remaining == 0) close()
    }
    
    /**
     * On the BeaconDbWorker thread the decrement runs directly, so the worker does not block
     * waiting on work queued to its own dispatcher. Any other caller blocks until the decrement
     * has run on DbWorker.dispatcher.
     */
    fun closeDatabase() {
        if (Thread.currentThread().name == "BeaconDbWorker") {
            closeDatabaseInternal()
        } else {
            runBlocking(DbWorker.dispatcher) {
                closeDatabaseInternal()
            }
        }
    }
}
