package com.zennerix.jijin.example

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

/** The Umeng stand-in starts fresh with each host and its call log goes to the run's output. */
fun Host.installUmeng() {
  UMConfigure.reset()
  MobclickAgent.reset()
  UMConfigure.log = { out("  umeng $it") }
}
