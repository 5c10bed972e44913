// Stand-in for the Umeng analytics SDK's reporting entry (com.umeng.analytics.MobclickAgent): the real SDK
// sends to Umeng's servers. This one keeps what it was told (page mode, open pages, the resumed activity,
// events with their attributes, the signed-in user) and logs each call; calls before UMConfigure.init throw.
package com.umeng.analytics

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import org.json.JSONObject

object MobclickAgent {
  enum class PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }

  var pageMode: PageMode? = null
  val openPages = mutableListOf<String>()
  var resumed: Context? = null
  /** Each event: its id and its attributes (null for a plain event). */
  val events = mutableListOf<Pair<String, Map<String, Any>?>>()
  var userId: String? = null

  private fun call(text: String) {
    UMConfigure.requireInit(text)
    UMConfigure.log(text)
  }

  fun setPageCollectionMode(mode: PageMode) {
    call("setPageCollectionMode($mode)")
    pageMode = mode
  }

  fun onPageStart(page: String) {
    call("onPageStart($page)")
    openPages += page
  }

  fun onPageEnd(page: String) {
    call("onPageEnd($page)")
    openPages -= page
  }

  fun onResume(context: Context) {
    call("onResume(${context.javaClass.simpleName})")
    resumed = context
  }

  fun onPause(context: Context) {
    call("onPause(${context.javaClass.simpleName})")
    if (resumed === context) resumed = null
  }

  fun onEvent(context: Context, eventId: String) {
    call("onEvent($eventId)")
    events += eventId to null
  }

  fun onEventObject(context: Context, eventId: String, attributes: Map<String, Any>) {
    call("onEventObject($eventId, ${JSONObject(attributes)})")
    events += eventId to HashMap(attributes)
  }

  fun onProfileSignIn(id: String) {
    call("onProfileSignIn($id)")
    userId = id
  }

  fun onProfileSignOff() {
    call("onProfileSignOff()")
    userId = null
  }

  /** A fresh device: forgets everything it was told. */
  fun reset() {
    pageMode = null
    openPages.clear()
    resumed = null
    events.clear()
    userId = null
  }
}
