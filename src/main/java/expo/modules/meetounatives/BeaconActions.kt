/*
 * Holds intent action strings for stopping advertising and for starting and stopping scanning.
 */
package expo.modules.meetounatives

internal object BeaconActions {
  const val STOP_ADVERTISE = "expo.modules.meetounatives.STOP_ADVERTISE"
  const val START_SCAN = "expo.modules.meetounatives.START_SCAN"
  const val STOP_SCAN = "expo.modules.meetounatives.STOP_SCAN"
}
