package com.zennerix.jijin.example

import com.bytedance.android.sdk.bdticketguard.c
import com.bytedance.android.sdk.bdticketguard.d
import org.robolectric.shadows.ShadowLog

/**
 * `@ticketguard main|PROCESS`: the app starts in its main process (or in process PROCESS) and runs the
 * ticket guard's init task `d.a`, printing its log, its listener call and the result.
 * `@ticketguard cert BASE64`: stores a certificate where the ticket guard keeps it.
 */
fun Host.installTicketGuard(out: (String) -> Unit) {
  device["ticketguard"] = { arg ->
    if (arg.startsWith("cert ")) {
      c(app).d().edit().putString("sp_key_cert", arg.substringAfter(' ')).commit()
    } else {
      c.n = c(app, if (arg == "main") app.packageName else "${app.packageName}:$arg")
      var heard: Boolean? = null
      c.k.clear()
      c.k += { result -> heard = result }
      val logged = ShadowLog.getLogsForTag("TicketGuard").size
      d.a.run()
      ShadowLog.getLogsForTag("TicketGuard").drop(logged).forEach { out("  log ${it.msg.lineSequence().first()}") }
      out("  listener <- $heard")
      out("  c.i=${c.i} c.j=${c.j} publicKey=${c.c_3?.take(16)}… cert=${c.d_3?.take(16)}")
    }
  }
}
