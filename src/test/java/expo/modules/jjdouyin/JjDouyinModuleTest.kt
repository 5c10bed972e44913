package expo.modules.jjdouyin

import com.zennerix.jijin.example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JjDouyinModuleTest {
  @Test
  fun basicCallsResolveAndSendOnChange() {
    val lines = mutableListOf<String>()
    Host { lines += it }.use { host ->
      assertEquals(Math.PI, host.call("JjDouyin.PI"))
      assertEquals(true, host.call("JjDouyin.initSDK(\"key\")"))
      host.call("JjDouyin.setValueAsync(\"x\")")
    }
    assert(lines.contains("  event JjDouyin.onChange {\"value\":\"x\"}")) { lines }
  }
}
