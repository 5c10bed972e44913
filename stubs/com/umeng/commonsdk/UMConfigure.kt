// Stand-in for the Umeng analytics SDK's set-up entry (com.umeng.commonsdk.UMConfigure): the real SDK sends
// to Umeng's servers. This one keeps what it was told (key, channel, logging) and logs each call.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
  const val DEVICE_TYPE_PHONE = 1

  /** Where each call is logged; the example host shows it in the run. */
  var log: (String) -> Unit = { Log.i("UMConfigure", it) }
  var loggingOn = false
  var appKey: String? = null
  var channel: String? = null

  fun setLogEnabled(enabled: Boolean) {
    loggingOn = enabled
    log("setLogEnabled($enabled)")
  }

  fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
    this.appKey = appKey
    this.channel = channel
    log("init(appKey=$appKey, channel=$channel, deviceType=$deviceType)")
  }

  /** Analytics calls before init are refused with an exception. */
  fun requireInit(call: String) {
    if (appKey == null) {
      log("$call refused: not initialised")
      throw IllegalStateException("UMConfigure.init must be called before $call")
    }
  }

  /** A fresh device: forgets everything it was told. */
  fun reset() {
    loggingOn = false
    appKey = null
    channel = null
  }
}
