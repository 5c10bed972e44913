/*
 * Checks the encounter table's rules test by test. Repeat sightings of a beacon fold into one open
 * row until that row is marked to_delete. Field updates take only plain values. Cleanup deletes by
 * status and age, and table names are checked before a drop. Every test reads all rows back
 * through rows() and compares the chosen columns as nested lists built by pick.
 */
package app.beacon

import expo.modules.meetounatives.BeaconDatabaseHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The encounter store's rules, through BeaconDatabaseHelper as the service and the module use it. */
@RunWith(RobolectricTestRunner::class)
class EncounterRulesTest {
  private lateinit var db: BeaconDatabaseHelper

  @Before
  fun open() {
    // The helper is a singleton kept in a static field. Clearing it makes getInstance build a new
    // one on this test's application instead of reusing the previous test's.
    ReflectionHelpers.setStaticField(BeaconDatabaseHelper::class.java, "instance", null)
    db = BeaconDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
  }

  /**
   * Reads every row, with both timestamps at 0. A status keeps only rows with that status, while
   * null gives rows of any status, as the cleanup test shows. In both tests the rows come back
   * newest first.
   */
  private fun rows(status: String? = null) = runBlocking { db.getScansAfterTimestamp(0, 0, status) }

  private fun List<Map<String, Any?>>.pick(vararg columns: String) = map { row -> columns.map { row[it] } }

  @Test
  fun sightingsUpdateTheOpenEncounterUntilItIsMarkedToDelete() {
    runBlocking {
      db.insertScan("a", -70, -7, 1000, 31.0, 121.0)
      db.insertScan("a", -50, -9, 2000)
    }
    // Worked case: the first sighting sets created_at 1000, rssi_max -70, tx_power -7 and the meet
    // latitude 31.0. The second, at 2000, moves updated_at and sets updated_rssi to -50. It gives
    // no location, so the updated latitude reads 0.0.
    assertEquals(listOf(listOf(1000L, 2000L, -70, -50, -7, 31.0, 0.0)),
      rows().pick("created_at", "updated_at", "rssi_max", "updated_rssi", "tx_power", "meet_location_latitude", "updated_location_latitude"))
    runBlocking {
      db.updateScanStatus("a", "to_delete")
      // Once the open row is to_delete, a new sighting starts a second to_submit row and leaves
      // the old one alone. A null tx_power is stored as -1.
      db.insertScan("a", -60, null, 3000)
    }
    assertEquals(listOf(listOf("to_submit", -1, 3000L), listOf("to_delete", -7, 1000L)), rows().pick("status", "tx_power", "meet_at"))
  }

  @Test
  fun updateColumnsTakesKnownColumnsAndPlainValuesOnly() {
    runBlocking { db.insertScan("a", -70, -7, 1000) }
    val fields = mapOf("rssi_max" to 5L, "tx_power" to true, "meet_location_latitude" to 1.5f, "meet_at" to null, "status" to "alive")
    assertTrue(runBlocking { db.updateScanFields("a", fields) })
    val row = rows().single()
    // Read back, the Long 5 comes out as the Int 5, true as 1, the float as the double 1.5 and the
    // null meet_at as 0L. updated_at also moves past the creation time.
    assertEquals(listOf(5, 1, 1.5, 0L, "alive"), listOf("rssi_max", "tx_power", "meet_location_latitude", "meet_at", "status").map { row[it] })
    assertTrue(row["updated_at"] as Long > 1000L)
    // A list is not a plain value, so the call throws, and the status in the same map is not
    // written either.
    assertThrows(IllegalArgumentException::class.java) { runBlocking { db.updateScanFields("a", mapOf("status" to "to_delete", "rssi_max" to listOf(1))) } }
    assertEquals("alive", rows().single()["status"])
    assertFalse(runBlocking { db.updateScanFields("b", mapOf("status" to "alive")) })
  }

  @Test
  fun cleanupByStatusAndTableNameRules() {
    runBlocking {
      db.insertScan("a", -70, -7, 1000)
      db.insertScan("b", -70, -7, 1000)
      db.insertScan("c", -70, -7, 2000)
      db.updateScanStatus("b", "to_delete")
      db.updateScanStatus("c", "to_delete")
      // With cutoff 2000 only "b" is deleted: it is to_delete and older. "c" is to_delete but sits
      // at the cutoff, and "a" is still to_submit.
      db.deleteOldScans(2000, "to_delete")
    }
    assertEquals(listOf(listOf("c"), listOf("a")), rows().pick("beacon_id"))
    // The name is trimmed before use, while a blank name throws. dropTable refuses the encounter
    // table's name, and the row count of 2 shows that data survived.
    runBlocking { db.dropAnyTable(" beacon_submits ") }
    assertThrows(IllegalArgumentException::class.java) { runBlocking { db.dropAnyTable(" ") } }
    assertThrows(IllegalArgumentException::class.java) { runBlocking { db.dropTable("Jijin_encounters") } }
    assertEquals(2, rows().size)
  }
}
