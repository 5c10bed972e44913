package expo.modules.youmeng

import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Bridges JavaScript calls to the analytics SDK; every function catches any Throwable and logs it,
 * so SDK errors never reach the JavaScript caller.
 */
class YoumengModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("Youmeng")

    // Returns false when there is no React context or the SDK throws, true otherwise; a null debug
    // flag counts as false because only debug == true enables logging.
    Function("initSDK") { appKey: String, channel: String, debug: Boolean? ->
      val context = appContext.reactContext
      if (context == null) {
        Log.w("YoumengModule", "initSDK: reactContext is null, skip init.")
        false
      } else {
        try {
          UMConfigure.setLogEnabled(debug == true)
          // A blank channel, such as "" or "  ", is sent as "default"; the final null argument is
          // passed as is.
          UMConfigure.init(
            context,
            appKey,
            if (channel.isBlank()) "default" else channel,
            UMConfigure.DEVICE_TYPE_PHONE,
            null
          )
          // Expo/RN 场景下使用手动模式，在 onPageStart/onPageEnd 中配对上报
          MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL)
          true
        } catch (t: Throwable) {
          Log.e("YoumengModule", "initSDK failed", t)
          false
        }
      }
    }

    // The React context check only gates the call, since the context itself is not used here; the
    // same pageName should later be passed to onPageEnd to close the page.
    Function("onPageStart") { pageName: String ->
      val context = appContext.reactContext
      if (context == null) {
        Log.w("YoumengModule", "onPageStart: reactContext is null, skip.")
        return@Function
      }
      try {
        MobclickAgent.onPageStart(pageName)
        // 在可用的 Activity 上调用 onResume
        val activity = appContext.currentActivity
        // With no current activity, only the page start is recorded, and the resume call is
        // skipped.
        if (activity != null) {
          MobclickAgent.onResume(activity)
        }
      } catch (t: Throwable) {
        Log.e("YoumengModule", "onPageStart failed", t)
      }
    }

    // Mirrors onPageStart: it ends the page by name, then pauses on the current activity if one
    // exists.
    Function("onPageEnd") { pageName: String ->
      val context = appContext.reactContext
      if (context == null) {
        Log.w("YoumengModule", "onPageEnd: reactContext is null, skip.")
        return@Function
      }
      try {
        MobclickAgent.onPageEnd(pageName)
        // 在可用的 Activity 上调用 onPause
        val activity = appContext.currentActivity
        if (activity != null) {
          MobclickAgent.onPause(activity)
        }
      } catch (t: Throwable) {
        Log.e("YoumengModule", "onPageEnd failed", t)
      }
    }

    // A null or blank label, such as "  ", sends a plain event; otherwise the label is sent as the
    // single attribute "label".
    AsyncFunction("trackEvent") { eventId: String, label: String? ->
      val context = appContext.reactContext
      if (context == null) {
        Log.w("YoumengModule", "trackEvent: reactContext is null, skip.")
        return@AsyncFunction
      }
      try {
        if (label == null || label.isBlank()) {
          MobclickAgent.onEvent(context, eventId)
        } else {
          MobclickAgent.onEventObject(context, eventId, hashMapOf("label" to label))
        }
      } catch (t: Throwable) {
        Log.e("YoumengModule", "trackEvent failed", t)
      }
    }

    // Unlike trackEvent, this sends all attributes through onEventObject, even when the map is
    // empty.
    AsyncFunction("trackEventWithParams") { eventId: String, params: Map<String, Any> ->
      val context = appContext.reactContext
      if (context == null) {
        Log.w("YoumengModule", "trackEventWithParams: reactContext is null, skip.")
        return@AsyncFunction
      }
      try {
        // Every value is sent as its string form, so 3 becomes "3" and true becomes "true"; a null
        // becomes an empty string. Only a Double below 2^53 holds whole numbers exactly; larger ones keep their form.
        val normalized: Map<String, Any> = params.mapValues { (_, v) -> (if (v is Double && v % 1.0 == 0.0 && Math.abs(v) < 9007199254740992.0) v.toLong() else v)?.toString() ?: "" }
        // The normalized values are copied into a HashMap, the same map type trackEvent passes for
        // its label.
        MobclickAgent.onEventObject(context, eventId, HashMap(normalized))
      } catch (t: Throwable) {
        Log.e("YoumengModule", "trackEventWithParams failed", t)
      }
    }

    // Unlike the functions above, setUserId and clearUserId do not check for a React context
    // before calling the SDK.
    Function("setUserId") { userId: String ->
      try {
        MobclickAgent.onProfileSignIn(userId)
      } catch (t: Throwable) {
        Log.e("YoumengModule", "setUserId failed", t)
      }
    }

    Function("clearUserId") {
      try {
        MobclickAgent.onProfileSignOff()
      } catch (t: Throwable) {
        Log.e("YoumengModule", "clearUserId failed", t)
      }
    }
  }
}
