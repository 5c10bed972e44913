/*
 * An Expo module exposing native helpers to JavaScript as JJNative: device ID, video track
 * metadata, Bluetooth state events, last known location, settings screens, reflective Bugly
 * start-up, secure key calls and a web view. Most calls resolve the React context first and throw
 * when it is absent. Bluetooth listening ties this module's registration flag to the singleton
 * receiver's listener field, so start must precede any state events and stop clears both.
 * Top-level helpers turn URIs into paths, map MIME types to codec names and read optional
 * MediaFormat keys.
 */
package expo.modules.jjnative

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.Settings
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.net.URL

class JJNativeModule : Module() {
  /**
   * Set by startBluetoothStateListener and cleared by stop. It keeps the receiver from being
   * registered twice and makes stop do nothing when nothing was started. The flag is per module
   * instance, while the receiver's listener is global.
   */
  private var isBluetoothReceiverRegistered = false

  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module. Takes a string as an argument.
    // Can be inferred from module's class name, but it's recommended to set it explicitly for clarity.
    // The module will be accessible from `requireNativeModule('JJNative')` in JavaScript.
    Name("JJNative")

    // Sets a constant property on the module, computed by the given closure.
    Constant("PI") {
      Math.PI
    }

    // Defines event names that the module can send to JavaScript.
    Events("onChange", "bluetoothStateChanged")

    // Defines a JavaScript synchronous function that runs the native code on the JavaScript thread.
    Function("hello") {
      "Hello world! 👋"
    }

    // Marks the overlay dismissed and fades it out on the main thread. After this,
    // SplashOverlay.show does nothing.
    Function("hideSplashOverlay") {
      SplashOverlay.hide()
    }

    Function("getUniqueDeviceId") {
      val context = appContext.reactContext ?: throw Exception("React context is not available")
      // Uses the cached path with an empty prefix, so an ID already stored in preferences is
      // returned as is.
      DeviceUtils.getUniqueDeviceId(context)
    }

    // Defines a JavaScript function that always returns a Promise and whose native code
    // is by default dispatched on the different thread than the JavaScript runtime runs on.
    AsyncFunction("setValueAsync") { value: String ->
      // Send an event to JavaScript.
      sendEvent("onChange", mapOf(
        "value" to value
      ))
    }

    // Reads only the first track whose MIME type starts with video/. Every result key is present,
    // with null where the format lacks a value.
    AsyncFunction("getVideoTechnicalMetadata") { videoInput: String ->
      val context = appContext.reactContext ?: throw Exception("React context is not available")
      // Released in the finally block, so the extractor is freed after success and also when
      // setDataSource or the track check throws.
      val extractor = MediaExtractor()
      try {
        val uri = Uri.parse(videoInput)
        // content URIs are opened through the context. Every other form, including file URIs and
        // bare paths, is turned into a path by jjMediaPathFromUri.
        if (uri.scheme == "content") {
          extractor.setDataSource(context, uri, null)
        } else {
          extractor.setDataSource(jjMediaPathFromUri(videoInput))
        }
        var videoFormat: MediaFormat? = null
        for (i in 0 until extractor.trackCount) {
          val format = extractor.getTrackFormat(i)
          val mime = format.getString(MediaFormat.KEY_MIME)
          if (mime?.startsWith("video/") == true) {
            videoFormat = format
            break
          }
        }
        // An audio-only file has no matching track, so the promise rejects with this message.
        val format = videoFormat ?: throw Exception("No video track found")
        val mime = format.getString(MediaFormat.KEY_MIME)
        val jsCodec = jjVideoCodecFromMime(mime)
        val colorTransfer = jjFormatIntOrNull(format, MediaFormat.KEY_COLOR_TRANSFER)
        val colorStandard = jjFormatIntOrNull(format, MediaFormat.KEY_COLOR_STANDARD)
        val colorRange = jjFormatIntOrNull(format, MediaFormat.KEY_COLOR_RANGE)
        val isDolby = jsCodec == "dolby-vision"
        // HDR is true for Dolby Vision by MIME alone, for a PQ or HLG transfer, or for the BT.2020
        // standard. For example, an HEVC track with only BT.2020 set counts as HDR.
        val isHdr = isDolby ||
          colorTransfer == MediaFormat.COLOR_TRANSFER_ST2084 ||
          colorTransfer == MediaFormat.COLOR_TRANSFER_HLG ||
          colorStandard == MediaFormat.COLOR_STANDARD_BT2020

        // KEY_DURATION is in microseconds, so 5,000,000 becomes 5.0 seconds. colorYCbCrMatrix is
        // always null here.
        mutableMapOf(
          "codec" to jsCodec,
          "codecRaw" to mime,
          "colorRange" to colorRange,
          "colorTransfer" to colorTransfer,
          "colorStandard" to colorStandard,
          "colorYCbCrMatrix" to null,
          "isHdr" to isHdr,
          "width" to jjFormatIntOrNull(format, MediaFormat.KEY_WIDTH),
          "height" to jjFormatIntOrNull(format, MediaFormat.KEY_HEIGHT),
          "durationSeconds" to jjFormatLongOrNull(format, MediaFormat.KEY_DURATION)?.let { it / 1_000_000.0 },
          "estimatedDataRate" to jjFormatIntOrNull(format, MediaFormat.KEY_BIT_RATE)
        )
      } finally {
        extractor.release()
      }
    }
    
    // Calling start twice registers only once, and the promise resolves true either way.
    AsyncFunction("startBluetoothStateListener") {
      val context = appContext.reactContext ?: throw Exception("React context is not available")
      
      if (!isBluetoothReceiverRegistered) {
        // The listener is set before registering, so the first broadcast already has a target. An
        // event is sent only when an activity or the React context exists; otherwise the change is
        // dropped.
        BluetoothStateReceiver.listener = object : BluetoothStateListener {
          override fun onBluetoothStateChanged(state: Int) {
            val reactContext = appContext.currentActivity ?: appContext.reactContext
            if (reactContext != null) {
              sendEvent("bluetoothStateChanged", mapOf(
                "state" to state
              ))
            }
          }
        }
        
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(BluetoothStateReceiver, filter)
        isBluetoothReceiverRegistered = true
        Log.i("JJNativeModule", "Bluetooth state receiver registered")
      }
      
      true
    }
    
    AsyncFunction("stopBluetoothStateListener") {
      val context = appContext.reactContext ?: throw Exception("React context is not available")
      
      // If the receiver is not registered, unregisterReceiver throws IllegalArgumentException,
      // which is only logged. The finally block still resets the flag and detaches the listener,
      // so a later start registers afresh.
      if (isBluetoothReceiverRegistered) {
        try {
          context.unregisterReceiver(BluetoothStateReceiver)
          Log.i("JJNativeModule", "Bluetooth state receiver unregistered")
        } catch (e: IllegalArgumentException) {
          Log.w("JJNativeModule", "Bluetooth receiver already unregistered", e)
        } finally {
          isBluetoothReceiverRegistered = false
          BluetoothStateReceiver.listener = null
        }
      }
      
      true
    }
    
    // Takes no fresh fix: it returns the best cached location and rejects when every provider has
    // none or lacks permission.
    AsyncFunction("getCurrentLocation") {
      val context = appContext.reactContext ?: throw Exception("React context is not available")
      val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val location = bestLastKnownLocation(lm)
        ?: throw Exception("Location unavailable. Ensure location services and permissions are enabled.")
      mapOf("latitude" to location.latitude, "longitude" to location.longitude)
    }
    
    AsyncFunction("openBluetoothSettings") {
      val context = appContext.currentActivity ?: appContext.reactContext
        ?: throw Exception("Context is not available")
      
      val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
      // The context may be the application context rather than an activity, and starting an
      // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      
      context.startActivity(intent)
      true
    }
    
    AsyncFunction("openBluetoothPermissionSettings") {
      val context = appContext.currentActivity ?: appContext.reactContext
        ?: throw Exception("Context is not available")
      
      // 直接打开应用权限设置页面
      val packageName = context.packageName
      
      // The first intent adds settings extras and a category. If starting it throws, a plain app
      // details intent is tried, and only a second failure rejects with that error's message.
      try {
        // 使用应用权限设置页面 URI
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = android.net.Uri.parse("package:$packageName")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // 使用 fragment 参数来定位到权限部分
          putExtra(":settings:fragment_args_key", "permissions")
          putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
          addCategory(Intent.CATEGORY_DEFAULT)
        }
        context.startActivity(intent)
      } catch (e: Exception) {
        // 备用方案：尝试使用通用的应用设置页面
        try {
          val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = android.net.Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          context.startActivity(fallbackIntent)
        } catch (e2: Exception) {
          throw Exception("无法打开蓝牙权限设置: ${e2.message}")
        }
      }
      
      true
    }
    
    AsyncFunction("openLocationSettings") {
      val context = appContext.currentActivity ?: appContext.reactContext
        ?: throw Exception("Context is not available")
      
      // If the location source screen cannot be opened, the general settings screen is tried
      // before rejecting.
      try {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
      } catch (e: Exception) {
        // 备用方案：尝试使用通用设置页面
        try {
          val fallbackIntent = Intent(Settings.ACTION_SETTINGS)
          fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context.startActivity(fallbackIntent)
        } catch (e2: Exception) {
          throw Exception("无法打开位置服务设置: ${e2.message}")
        }
      }
      
      true
    }
    
    AsyncFunction("openLocationPermissionSettings") {
      val context = appContext.currentActivity ?: appContext.reactContext
        ?: throw Exception("Context is not available")
      
      // 直接打开应用权限设置页面
      val packageName = context.packageName
      
      try {
        // 使用应用权限设置页面 URI
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = android.net.Uri.parse("package:$packageName")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // 使用 fragment 参数来定位到权限部分
          putExtra(":settings:fragment_args_key", "permissions")
          putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
          addCategory(Intent.CATEGORY_DEFAULT)
        }
        context.startActivity(intent)
      } catch (e: Exception) {
        // 备用方案：尝试使用通用的应用设置页面
        try {
          val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = android.net.Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          context.startActivity(fallbackIntent)
        } catch (e2: Exception) {
          throw Exception("无法打开位置权限设置: ${e2.message}")
        }
      }
      
      true
    }
    
    AsyncFunction("openAppPermissionSettings") {
      val context = appContext.currentActivity ?: appContext.reactContext
        ?: throw Exception("Context is not available")
      
      val packageName = context.packageName
      
      // Uses the same two-step approach as the Bluetooth permission call, but the first intent has
      // no DEFAULT category.
      try {
        // 直接打开应用的权限设置页面
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = android.net.Uri.parse("package:$packageName")
          putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
          // 添加额外参数，以定位到权限相关部分
          putExtra(":settings:fragment_args_key", "permissions")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
      } catch (e: Exception) {
        // 备用方案：尝试使用通用的应用设置页面
        try {
          val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = android.net.Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          context.startActivity(fallbackIntent)
        } catch (e2: Exception) {
          throw Exception("无法打开应用设置页面: ${e2.message}")
        }
      }
      
      true
    }
    
    // Always resolves to a Boolean: false when the React context is null, the class is missing or
    // the call throws, and true once the call returns.
    AsyncFunction("initBugly") { appId: String, isDebug: Boolean ->
      // 只在调用时按名字查找 RNBuglyModule
      val reactContext = appContext.reactContext
      if (reactContext == null) {
        Log.w("JJNativeModule", "initBugly: reactContext is null, skip init.")
        false
      } else {
        try {
          // 通过全限定类名 + 反射完成静态方法调用
          val clazz = Class.forName("com.reactlibrary.bugly.RNBuglyModule")
          // Boolean::class.javaPrimitiveType matches a primitive boolean parameter, since the
          // boxed type would make getMethod throw. Invoking with a null receiver requires the
          // method to be static.
          val method = clazz.getMethod(
            "initWithoutAutoCheckUpgrade",
            android.content.Context::class.java,
            String::class.java,
            Boolean::class.javaPrimitiveType
          )
          // 调用为静态方法（无需实例）
          method.invoke(null, reactContext.applicationContext, appId, isDebug)
          Log.i("JJNativeModule", "Bugly 延迟初始化成功: appId=$appId, isDebug=$isDebug")
          true
        } catch (e: ClassNotFoundException) {
          Log.w("JJNativeModule", "RNBuglyModule 类未找到，可能 rn-bugly 未正确链接", e)
          false
        } catch (t: Throwable) {
          Log.e("JJNativeModule", "Bugly 延迟初始化失败", t)
          false
        }
      }
    }
    
    // MARK: - Secure Key Management

    AsyncFunction("createSecureKey") {
      // These five calls pass straight to SecureKeyManager and return its result to JavaScript. An
      // exception it throws rejects the promise.
      SecureKeyManager.createSecureKey()
    }

    AsyncFunction("createAttestedKey") { challenge: String ->
      SecureKeyManager.createAttestedKey(challenge)
    }

    AsyncFunction("getSecureKeyInfo") {
      SecureKeyManager.getKeyInfo()
    }

    AsyncFunction("signSecureChallenge") { data: String ->
      SecureKeyManager.signChallenge(data)
    }

    AsyncFunction("deleteSecureKey") {
      SecureKeyManager.deleteKey()
    }

    // Enables the module to be used as a view manager. The view will be rendered natively.
    View(JJNativeView::class) {
      // Expo converts the JavaScript string to a URL before this runs, and each new value reloads
      // the view's web view.
      Prop("url") { view: JJNativeView, url: URL ->
        view.webView.loadUrl(url.toString())
      }
      // Must match the onLoad dispatcher declared in JJNativeView, which fires with the URL of the
      // finished page.
      Events("onLoad")
    }
  }

  /**
   * Checks the GPS, network and passive providers in that order and keeps the fix with the
   * smallest accuracy radius; on a tie the earlier provider wins. Example: GPS at 30 m and network
   * at 15 m returns the network fix. A provider that throws SecurityException is skipped, so null
   * means no provider gave a usable cached location.
   */
  private fun bestLastKnownLocation(manager: LocationManager): Location? {
    val providers = listOf(
      LocationManager.GPS_PROVIDER,
      LocationManager.NETWORK_PROVIDER,
      LocationManager.PASSIVE_PROVIDER
    )
    var best: Location? = null
    for (p in providers) {
      try {
        val loc = manager.getLastKnownLocation(p) ?: continue
        if (best == null || loc.accuracy < best.accuracy) {
          best = loc
        }
      } catch (_: SecurityException) {
        // If permission is missing, skip
      }
    }
    return best
  }
}

internal fun jjMediaPathFromUri(uriString: String): String {
  val uri = Uri.parse(uriString)
  return when (uri.scheme) {
    "file" -> uri.path ?: uriString.removePrefix("file://")
    null -> uriString
    else -> uri.path ?: uriString
  }
}

/**
 * Maps AVC, HEVC and Dolby Vision MIME types to short names, and null or any other type gives
 * "unknown". The HDR check depends on the exact "dolby-vision" string.
 */
internal fun jjVideoCodecFromMime(mime: String?): String {
  return when (mime) {
    MediaFormat.MIMETYPE_VIDEO_AVC -> "h264"
    MediaFormat.MIMETYPE_VIDEO_HEVC -> "h265"
    MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION -> "dolby-vision"
    else -> "unknown"
  }
}

/**
 * Checks containsKey first because MediaFormat.getInteger throws when the key is absent, so
 * missing metadata becomes null instead of a rejected promise.
 */
internal fun jjFormatIntOrNull(format: MediaFormat, key: String): Int? {
  return if (format.containsKey(key)) format.getInteger(key) else null
}

/**
 * Applies the same guard to long values such as KEY_DURATION.
 */
internal fun jjFormatLongOrNull(format: MediaFormat, key: String): Long? {
  return if (format.containsKey(key)) format.getLong(key) else null
}
