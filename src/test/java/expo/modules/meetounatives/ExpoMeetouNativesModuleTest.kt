/*
 * Drives the ExpoMeetouNatives module through the example Host. JS-style calls go through call,
 * and host script lines such as "@bluetooth on", "@permission", "@location", "@beacon" and
 * "@motion" set up the simulated device. Results are checked three ways: the value a call returns,
 * the error code of a rejected call, and the lines the host prints, which all land in lines.
 * Stored encounters are read back with getBeaconScans or written directly through
 * BeaconDatabaseHelper, whose singleton is cleared before each test. Scanning needs bluetooth and
 * its permissions in place before startListeningBeacon, and listen keeps that order.
 */
package expo.modules.meetounatives

import com.zennerix.jijin.example.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** The ExpoMeetouNatives jobs, run the way JS runs them through the example host. */
@RunWith(RobolectricTestRunner::class)
class ExpoMeetouNativesModuleTest {
  /**
   * Every line the host prints, in order, for the whole test; rejected reads only the lines added
   * after its own call begins.
   */
  private val lines = mutableListOf<String>()
  private lateinit var host: Host

  @Before
  fun start() {
    // One Application per test: the helper singleton must not outlive the previous test's files.
    ReflectionHelpers.setStaticField(BeaconDatabaseHelper::class.java, "instance", null)
    host = Host { lines += it }
  }

  @After
  fun stop() = host.close()

  private fun run(vararg script: String) = script.forEach(host::run)

  /** Calls like JS, then lets the services it started or stopped run. */
  private fun call(js: String) = host.call("ExpoMeetouNatives.$js").also { host.run("@wait 0") }

  /**
   * Returns the error code of the first rejection printed after this call, the text between
   * "rejected " and the first colon: "  rejected BEACON_ERROR: no id" gives "BEACON_ERROR".
   * Starting at the old size skips rejections from earlier calls, and if this call prints none,
   * first throws.
   */
  private fun rejected(js: String): String {
    val from = lines.size
    call(js)
    return lines.drop(from).first { it.startsWith("  rejected ") }.substringAfter("rejected ").substringBefore(':')
  }

  @Suppress("UNCHECKED_CAST")
  private fun scans(query: String = "{}") = call("getBeaconScans($query)") as List<Map<String, Any?>>

  /**
   * Polls getBeaconScans until it returns exactly count rows, with 5000 as the limit passed to
   * host.waitFor. It then reads once more and asserts the size, so the list returned is the one
   * checked.
   */
  private fun awaitScans(count: Int, query: String = "{}"): List<Map<String, Any?>> {
    host.waitFor(5000) { scans(query).size == count }
    return scans(query).also { assertEquals(count, it.size) }
  }

  /**
   * Writes a row straight through the database helper, without the scanner, using -60, -7 and the
   * given timestamp; runBlocking waits for the write to finish before the test goes on.
   */
  private fun insert(id: String, ts: Long) = runBlocking { BeaconDatabaseHelper.getInstance(host.app).insertScan(id, -60, -7, ts) }

  /**
   * Turns bluetooth on and grants the scan and location permissions before listening starts. Extra
   * host lines go in between, so a location given there is already set when listening begins.
   */
  private fun listen(vararg extra: String) = run("@bluetooth on", "@permission $CONNECT $SCAN $FINE $BACKGROUND", *extra, "ExpoMeetouNatives.startListeningBeacon()")

  @Test
  fun helloPiOnChangeAndWebViewOnLoad() {
    assertTrue((call("hello()") as String).startsWith("Hello world!"))
    assertEquals(Math.PI, call("PI"))
    call("setValueAsync(\"v\")")
    run("@view w ExpoMeetouNatives.ExpoMeetouNativesView", "@props w {\"url\": \"http://127.0.0.1/a.html\"}", "@loaded w")
    assertTrue(lines.contains("  event ExpoMeetouNatives.onChange {\"value\":\"v\"}"))
    // The expected text has each slash written as \/, which is how the host's JSON output escapes
    // it.
    assertTrue(lines.contains("  event w.onLoad {\"url\":\"http:\\/\\/127.0.0.1\\/a.html\"}"))
  }

  @Test
  fun advertisingRunsTheServiceUntilStopped() {
    assertEquals("BLUETOOTH_NOT_ENABLED", rejected("startAdvertisingBeacon({\"bid\":\"42\"})"))
    run("@bluetooth on", "@permission $CONNECT $ADVERTISE")
    // With bluetooth and permissions in place, the missing bid is what gets BEACON_ERROR.
    assertEquals("BEACON_ERROR", rejected("startAdvertisingBeacon({})"))
    assertEquals(true, call("startAdvertisingBeacon({\"bid\":\"42\"})"))
    run("@advertised")
    assertEquals("  advertising jj42 [00001800-0000-1000-8000-00805f9b34fb]", lines.last())
    assertEquals(true, call("isAdvertising()"))
    assertEquals(true, call("stopAdvertisingBeacon({})"))
    run("@advertised")
    assertEquals("  not advertising", lines.last())
    assertTrue(lines.contains("  service $SERVICE stopped"))
    assertEquals(false, call("isAdvertising()"))
  }

  @Test
  fun listeningStoresJjBeaconsAsEncounters() {
    run("@bluetooth on", "@permission $CONNECT")
    // Only CONNECT is granted here, so starting to listen is rejected.
    assertEquals("BEACON_LISTEN_ERROR", rejected("startListeningBeacon()"))
    listen("@location 31.5 121.25")
    assertEquals(true, call("isListening()"))
    // The phone beacon has no jj prefix and is not stored. jj1 and jj2 are stored under the ids 1
    // and 2, as the row keys below show.
    run("@beacon jj1 -60 -7", "@beacon phone -40 -7", "@beacon jj2 -70 -9")
    awaitScans(2)
    run("@beacon jj1 -50 -7")
    // A second sighting of jj1 updates its existing row instead of adding one, so the wait is for
    // updated_rssi to become -50.
    host.waitFor(5000) { scans().first()["updated_rssi"] == -50 }
    val rows = scans().associateBy { it["beacon_id"] }
    assertEquals(setOf("1", "2"), rows.keys)
    // The meeting location is the fix set before listening started, 31.5 and 121.25.
    assertEquals(listOf(-60, -50, -7, 31.5, 121.25), listOf("rssi_max", "updated_rssi", "tx_power", "meet_location_latitude", "meet_location_longitude").map { rows["1"]!![it] })
    assertEquals(-9, rows["2"]!!["tx_power"])
    assertEquals(true, call("stopListeningBeacon()"))
    assertEquals(false, call("isListening()"))
    assertTrue(lines.contains("  service $SERVICE stopped"))
  }

  @Test
  fun getBeaconScansFiltersNewestFirst() {
    insert("a", 1000)
    insert("b", 2000)
    insert("c", 3000)
    runBlocking { BeaconDatabaseHelper.getInstance(host.app).updateScanStatus("c", "alive") }
    // Rows come newest first, and only b and a are still to_submit once c is marked alive.
    assertEquals(listOf("b", "a"), scans("{\"status\": \"to_submit\"}").map { it["beacon_id"] })
    // A timestamp of 1000 leaves out the row at exactly 1000. A limit of 0 returns all the rest, c
    // then b, and a limit of 1 keeps only the newest.
    assertEquals(listOf("c", "b"), scans("{\"timestamp\": 1000, \"limit\": 0}").map { it["beacon_id"] })
    assertEquals(listOf("c"), scans("{\"timestamp\": 1000, \"limit\": 1}").map { it["beacon_id"] })
    assertEquals("GET_SCANS_ERROR", rejected("getBeaconScans({\"status\": \"gone\"})"))
  }

  @Test
  fun cleanOldScansDeletesStrictlyBeforeTheCutoff() {
    insert("a", 1000)
    insert("b", 2000)
    // With a cutoff of 2000, a at 1000 is deleted and b at exactly 2000 stays.
    assertEquals(true, call("cleanOldScans({\"timestamp\": 2000})"))
    assertEquals(listOf("b"), scans().map { it["beacon_id"] })
    assertEquals("CLEAN_SCANS_ERROR", rejected("cleanOldScans({})"))
  }

  @Test
  fun statusLocationAndFieldUpdates() {
    insert("a", 1000)
    assertEquals(true, call("updateBeaconScanStatus({\"scanData\": \"a\", \"status\": \"error_timeout\"})"))
    assertEquals(true, call("updateBeaconLocation({\"beaconId\": \"a\", \"latitude\": 30.5, \"longitude\": 120.5, \"updatedAt\": 5000})"))
    assertEquals(true, call("updateBeaconScanFields({\"beaconId\": \"a\", \"fields\": {\"rssi_max\": -40, \"updated_at\": 6000}})"))
    assertEquals(false, call("updateBeaconLocation({\"beaconId\": \"zz\", \"latitude\": 1})"))
    // A field outside the allowed set, or a list value, rejects the whole call. rssi_max therefore
    // stays -40, not -1, as the final row shows.
    assertEquals("UPDATE_FIELDS_ERROR", rejected("updateBeaconScanFields({\"beaconId\": \"a\", \"fields\": {\"rssi_max\": -1, \"nick\": \"x\"}})"))
    assertEquals("UPDATE_FIELDS_ERROR", rejected("updateBeaconScanFields({\"beaconId\": \"a\", \"fields\": {\"status\": [\"x\"]}})"))
    val row = scans().single()
    assertEquals(listOf("error_timeout", 30.5, 120.5, -40, 6000L), listOf("status", "updated_location_latitude", "updated_location_longitude", "rssi_max", "updated_at").map { row[it] })
  }

  @Test
  fun statusValidationRejectsUnknownStatuses() {
    insert("a", 1000)
    assertEquals("UPDATE_STATUS_ERROR", rejected("updateBeaconScanStatus({\"scanData\": \"a\", \"status\": \"done\"})"))
    assertEquals("UPDATE_STATUS_ERROR", rejected("updateBeaconScanStatus({\"scanData\": \"a\"})"))
    assertEquals("CLEAN_SCANS_ERROR", rejected("cleanOldScans({\"timestamp\": 5000, \"status\": \"old\"})"))
    assertEquals(listOf("to_submit"), scans("{\"status\": \"to_submit\"}").map { it["status"] })
    // "error" passes the status check, since the filter runs without a rejection, but it matches
    // no row here.
    assertEquals(0, scans("{\"status\": \"error\"}").size)
  }

  @Test
  fun dropTablesRecreateTheDefaultAndRejectBadNames() {
    insert("a", 1000)
    // Dropping the default table recreates it empty unless recreate is false, so later inserts
    // still work.
    assertEquals(true, call("dropBeaconTable({})"))
    assertEquals(0, scans().size)
    insert("b", 2000)
    assertEquals(1, scans().size)
    // dropBeaconTable accepts only its own table name. dropAnyBeaconTable rejects names that
    // contain a space or a quote, and neither rejection touches the stored row.
    assertEquals("DROP_TABLE_ERROR", rejected("dropBeaconTable({\"tableName\": \"other\"})"))
    assertEquals("DROP_ANY_TABLE_ERROR", rejected("dropAnyBeaconTable({\"tableName\": \"a b\"})"))
    assertEquals("DROP_ANY_TABLE_ERROR", rejected("dropAnyBeaconTable({\"tableName\": \"it's\"})"))
    assertEquals(1, scans().size)
    assertEquals(true, call("dropBeaconTable({\"recreate\": false})"))
    // With recreate false the table is gone, so reading scans is rejected.
    assertEquals("GET_SCANS_ERROR", rejected("getBeaconScans({})"))
  }

  @Test
  fun deleteDatabaseStartsAFreshFile() {
    listen()
    run("@beacon jj1 -60 -7")
    awaitScans(1)
    val file = File(host.app.filesDir, "SQLite/jijin.db")
    assertTrue(file.exists())
    assertEquals(true, call("deleteBeaconDatabase()"))
    assertEquals(0, scans().size)
    // After the database is deleted, a new sighting still stores a row, and the file exists again.
    run("@beacon jj2 -60 -7")
    assertEquals("2", awaitScans(1).single()["beacon_id"])
    assertTrue(file.exists())
  }

  @Test
  fun bluetoothOffEndsAdvertisingAndListening() {
    listen("@permission $ADVERTISE")
    call("startAdvertisingBeacon({\"bid\":\"7\"})")
    assertEquals(listOf(true, true, true), listOf("isBluetoothEnabled()", "isAdvertising()", "isListening()").map { call(it) })
    // Turning bluetooth back on restarts neither advertising nor listening: both stay off.
    run("@bluetooth off", "@bluetooth on")
    assertTrue(lines.contains("  service $SERVICE stopped"))
    assertEquals(listOf(false, false), listOf("isAdvertising()", "isListening()").map { call(it) })
    run("@beacon jj1 -60 -7", "@advertised")
    // A beacon now reaches no scanner, and nothing is advertised.
    assertEquals(listOf("  jj1 seen by 0 scan(s)", "> @advertised", "  not advertising"), lines.takeLast(3))
  }

  @Test
  fun motionWhileListeningTagsTheNextEncounterWithAFreshFix() {
    listen("@location 31.5 121.25")
    // A fix that arrives while listening is not used on its own, so the next encounter still
    // carries 31.5.
    run("@location 30.25 120.75", "@beacon jj1 -60 -7")
    assertEquals(31.5, awaitScans(1).single()["meet_location_latitude"])
    // After motion, the next encounter takes the newest fix, 30.25 and 120.75.
    run("@motion", "@beacon jj2 -60 -7")
    val newest = awaitScans(2).first { it["beacon_id"] == "2" }
    assertEquals(listOf(30.25, 120.75), listOf(newest["meet_location_latitude"], newest["meet_location_longitude"]))
    run("@motion")
    // The motion listener is still registered after it has fired once.
    assertEquals("  motion triggered 1 listener(s)", lines.last())
  }

  private companion object {
    const val SERVICE = "expo.modules.meetounatives.BeaconService"
    const val CONNECT = "android.permission.BLUETOOTH_CONNECT"
    const val SCAN = "android.permission.BLUETOOTH_SCAN"
    const val ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE"
    const val FINE = "android.permission.ACCESS_FINE_LOCATION"
    const val BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION"
  }
}
