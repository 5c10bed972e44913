/*
 * Drives the ChatSdk module through the script host. It covers multiply, the module info the
 * package serves, callMethod answers and rejections, and event delivery that depends on the
 * listener count. Every line the host prints is kept in lines.
 */
package com.weldania

import com.zennerix.jijin.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatSdkPackageTest {
  private val lines = mutableListOf<String>()

  @Test
  fun multiplyAndTheServedModule() {
    Host { lines += it }.use { host ->
      assertEquals(42.0, host.call("ChatSdk.multiply(6, 7)"))
      val info = ChatSdkPackage().reactModuleInfoProvider.reactModuleInfos.values.single()
      assertTrue(info.name() == "ChatSdk" && info.isTurboModule && info.hasConstants())
      assertNull(ChatSdkPackage().getModule("Other", host.reactContext))
    }
  }

  @Test
  fun callMethodAnswersFromTheEngineOrRejects() {
    Host { lines += it }.use { host ->
      assertEquals("""{"method":"someMethod","params":{"a":1}}""", host.call("""ChatSdk.callMethod("someMethod", {"a": 1})"""))
      assertEquals("""{"method":"other","params":null}""", host.call("""ChatSdk.callMethod("other", null)"""))
      // An empty method name rejects, so the call yields null and the rejection line is printed.
      assertNull(host.call("""ChatSdk.callMethod("", {"a": 1})"""))
    }
    assertEquals("  rejected CALL_METHOD_ERROR: ext_sdk: empty method", lines.last())
  }

  @Test
  fun engineEventsReachJsOnlyWhileListened() {
    Host { lines += it }.use { host ->
      fun eventsOf(call: String) = lines.size.let { before -> host.call(call); lines.drop(before).count { it.startsWith("  event") } }
      val send = """ChatSdk.callMethod("sent", {"to": "u1"})"""
      assertEquals(0, eventsOf(send))
      host.call("""ChatSdk.addListener("sent")""")
      host.call("""ChatSdk.addListener("sent")""")
      // Two addListener calls make a count of two, so events stop only after both are removed.
      // removeAllListeners clears any count at once.
      assertEquals(1, eventsOf(send))
      host.call("ChatSdk.removeListeners(1)")
      assertEquals(1, eventsOf(send))
      host.call("ChatSdk.removeListeners(1)")
      assertEquals(0, eventsOf(send))
      host.call("""ChatSdk.addListener("sent")""")
      host.call("ChatSdk.removeAllListeners()")
      assertEquals(0, eventsOf(send))
    }
    assertTrue(lines.contains("""  event RCTDeviceEventEmitter.sent "{\"method\":\"sent\",\"params\":{\"to\":\"u1\"}}""""))
  }
}
