// Stand-in for the Bugly crash reporter's React Native module (com.reactlibrary.bugly.RNBuglyModule): the real
// SDK reports to servers on the internet, so initWithoutAutoCheckUpgrade only records each init.
package com.reactlibrary.bugly

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

object RNBuglyModule {
  /** Each init, in call order: "<package> <appId> isDebug=<isDebug>". */
  val inits = CopyOnWriteArrayList<String>()

  @JvmStatic
  fun initWithoutAutoCheckUpgrade(context: Context, appId: String, isDebug: Boolean) {
    inits += "${context.packageName} $appId isDebug=$isDebug"
  }
}
