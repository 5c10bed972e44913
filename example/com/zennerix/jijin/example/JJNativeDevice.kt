package com.zennerix.jijin.example

import android.media.MediaFormat
import android.provider.Settings
import android.view.ViewGroup
import com.reactlibrary.bugly.RNBuglyModule
import device.AndroidKeyStoreProvider
import org.json.JSONObject
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The device's part for JJNative: its keystore, and the `@` commands below (see the README). */
fun Host.installJJNativeDevice() {
  AndroidKeyStoreProvider.install()
  // @androidid VALUE: the device's Settings.Secure.ANDROID_ID.
  device["androidid"] = { arg -> Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, arg) }
  // @track SOURCE {MediaFormat keys}: a track the media framework finds in a file path or content:// URI.
  device["track"] = { arg ->
    val (source, json) = arg.split(' ', limit = 2)
    val keys = JSONObject(json)
    val format = MediaFormat()
    keys.keys().forEach { key ->
      when (val value = keys.get(key)) {
        is String -> format.setString(key, value)
        else -> if (key == MediaFormat.KEY_DURATION) format.setLong(key, (value as Number).toLong()) else format.setInteger(key, (value as Number).toInt())
      }
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), format, ByteArray(0))
  }
  // @reload: the activity sets its content again (a reload of the React root view).
  device["reload"] = { setContent() }
  // @screen: prints the views over the activity's content area, bottom to top.
  device["screen"] = {
    val content = activity?.findViewById<ViewGroup>(android.R.id.content) ?: error("No activity")
    out("  screen: " + (0 until content.childCount).joinToString(", ") { content.getChildAt(it).javaClass.simpleName })
  }
  // @bugly: prints the crash reporter's recorded inits.
  device["bugly"] = { out("  bugly inits: ${RNBuglyModule.inits}") }
}
