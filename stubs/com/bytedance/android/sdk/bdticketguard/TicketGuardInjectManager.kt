// Stands in for the ticket-guard SDK's TicketGuardInjectManager (not served by any registry), which
// the init task d.kt finds by reflection.
package com.bytedance.android.sdk.bdticketguard

object TicketGuardInjectManager {
  /** Applies what the app injects into the ticket guard; this app injects nothing. */
  @JvmStatic
  fun tryInit() {
    c.n.a("tryInit: nothing injected")
  }
}
