package com.zennerix.jijin.example

import android.app.Application
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.weldania.ChatSdkPackage
import java.lang.reflect.Proxy
import java.util.WeakHashMap

/** The host's React context. There is no JS runtime: the JS modules it hands out (the device event emitter) print each call. */
class HostReactContext(app: Application, private val out: (String) -> Unit) : ReactApplicationContext(app) {
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
      out("  event ${jsInterface.simpleName}.${args[0]} ${Host.json(args.getOrNull(1))}")
    })
}

private val chatSdk = WeakHashMap<Host, NativeModule>()

/**
 * Serves `ChatSdk.member(args)` as React Native does: on first use asks ChatSdkPackage (which loads the
 * ext_sdk library) for the module by name, then calls its @ReactMethod with JS values and a Promise.
 */
fun Host.callChatSdk(member: String, args: List<Any?>, out: (String) -> Unit): Any? {
  val module = chatSdk.getOrPut(this) {
    val pkg = ChatSdkPackage()
    val info = pkg.reactModuleInfoProvider.reactModuleInfos.getValue("ChatSdk")
    out("  loaded ${info.name()} (TurboModule ${info.isTurboModule}, constants ${info.hasConstants()})")
    pkg.getModule(info.name(), reactContext)
  }
  // As React Native's JavaModuleWrapper: the @ReactMethod members are those its spec class declares
  val method = generateSequence<Class<*>>(module.javaClass) { it.superclass }.flatMap { it.declaredMethods.asSequence() }
    .firstOrNull { it.name == member && it.isAnnotationPresent(ReactMethod::class.java) }
    ?: error("No function ChatSdk.$member")
  val promise = RnPromise()
  val values = method.parameterTypes.mapIndexed { i, type ->
    when (val value = args.getOrNull(i)) {
      is Map<*, *> -> JavaOnlyMap.of(*value.flatMap { listOf(it.key, it.value) }.toTypedArray())
      else -> if (type == Promise::class.java) promise else value
    }
  }
  method.invoke(module, *values.toTypedArray())
  out(if (promise.code != null) "  rejected ${promise.code}: ${promise.message}" else "  -> ${Host.json(promise.value)}")
  return promise.value
}

/** A React Native promise that keeps how it settled (PromiseImpl needs the native bridge to reject). */
class RnPromise : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) { this.value = value }
  override fun reject(code: String?, message: String?) = fail(code, message)
  override fun reject(code: String?, throwable: Throwable?) = fail(code, throwable?.message)
  override fun reject(code: String?, message: String?, throwable: Throwable?) = fail(code, message)
  override fun reject(throwable: Throwable) = fail(null, throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, throwable?.message)
  override fun reject(code: String?, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
  @Deprecated("RN's own") override fun reject(message: String) = fail(null, message)

  private fun fail(code: String?, message: String?) {
    this.code = code ?: "EUNSPECIFIED"
    this.message = message
  }
}
