/*
 * Calls the Youmeng module through the example Host and checks what the MobclickAgent and
 * UMConfigure stubs recorded: key, channel, logging flag, page mode, open pages, resumed activity,
 * events and user id. Each test gets a new Host, and most start with init, which passes an empty
 * channel and logging true.
 */
package expo.modules.youmeng

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.zennerix.jijin.example.Host
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YoumengModuleTest {
  private val out = mutableListOf<String>()
  private lateinit var host: Host

  @Before
  fun startHost() {
    host = Host { out += it }
  }

  @After
  fun closeHost() = host.close()

  private fun call(text: String) = host.call("Youmeng.$text")

  private fun init() = assertEquals(true, call("initSDK(\"key\", \"\", true)"))

  @Test
  fun initSdkSetsKeyChannelAndLogging() {
    init()
    assertEquals("key", UMConfigure.appKey)
    // The empty channel passed by init becomes "default".
    assertEquals("default", UMConfigure.channel)
    assertTrue(UMConfigure.loggingOn)
    assertEquals(MobclickAgent.PageMode.LEGACY_MANUAL, MobclickAgent.pageMode)
    // A null logging flag turns logging off.
    assertEquals(true, call("initSDK(\"key\", \"store\", null)"))
    assertEquals("store", UMConfigure.channel)
    assertFalse(UMConfigure.loggingOn)
  }

  @Test
  fun pagesAreRecordedAndResumeAndPauseTheActivity() {
    init()
    call("onPageStart(\"Home\")")
    assertEquals(listOf("Home"), MobclickAgent.openPages)
    assertSame(host.activity, MobclickAgent.resumed)
    call("onPageEnd(\"Home\")")
    assertEquals(emptyList<String>(), MobclickAgent.openPages)
    assertNull(MobclickAgent.resumed)
    // With no activity the page is still opened, but nothing is resumed.
    host.run("@activity none")
    call("onPageStart(\"Home\")")
    assertEquals(listOf("Home"), MobclickAgent.openPages)
    assertNull(MobclickAgent.resumed)
  }

  @Test
  fun eventsCarryALabelOrTheirParamsAsStrings() {
    init()
    call("trackEvent(\"click\", null)")
    // A blank label counts as none, so this call and the null one both record a plain event.
    call("trackEvent(\"click\", \" \")")
    call("trackEvent(\"click\", \"buy\")")
    // Every param value reaches the SDK as a string: 3 becomes "3", true becomes "true" and 1.5
    // becomes "1.5".
    call("trackEventWithParams(\"pay\", {\"n\": 3, \"ok\": true, \"x\": 1.5, \"s\": \"a\"})")
    assertEquals(
      listOf("click" to null, "click" to null, "click" to mapOf("label" to "buy"), "pay" to mapOf("n" to "3", "ok" to "true", "x" to "1.5", "s" to "a")),
      MobclickAgent.events
    )
  }

  @Test
  fun onlyExactWholeNumbersLoseTheirFraction() {
    init()
    call("trackEventWithParams(\"e\", {\"n\": 3, \"big\": 1e20, \"f\": 2.5})")
    // 3 loses its fraction, but 1e20 prints as "1.0E20" and 2.5 keeps its fraction.
    assertEquals(listOf("e" to mapOf("n" to "3", "big" to "1.0E20", "f" to "2.5")), MobclickAgent.events)
  }

  @Test
  fun userIdIsSetThenCleared() {
    init()
    call("setUserId(\"u1\")")
    assertEquals("u1", MobclickAgent.userId)
    call("clearUserId()")
    assertNull(MobclickAgent.userId)
  }

  @Test
  fun callsTheSdkRefusesOrWithoutAContextStillSettle() {
    // Before init the SDK stub throws, yet neither call is rejected and nothing is recorded.
    call("trackEvent(\"click\", null)")
    call("setUserId(\"u1\")")
    assertEquals(out.toString(), 0, out.count { it.startsWith("  rejected") })
    assertEquals(emptyList<Any>(), MobclickAgent.events)
    assertNull(MobclickAgent.userId)
    // A module whose AppContext gives no context resolves initSDK with false and leaves the key
    // unset.
    val noContext = YoumengModule().apply { appContext = AppContext(null, { null }) { _, _, _ -> } }
    val promise = Host.HostPromise()
    noContext.definition().functions.getValue("initSDK").call(listOf("key", "", true), promise)
    assertEquals(false, promise.value)
    assertNull(UMConfigure.appKey)
  }
}
