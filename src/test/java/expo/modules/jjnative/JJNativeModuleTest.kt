/*
 * Drives the JJNative module and its helpers through the script host. It covers constants, events
 * and the web view, the splash overlay, and the device id and its cache. It also covers video
 * track metadata and the HDR rule, Bluetooth state events, and choosing a location fix. The rest
 * are settings pages, reporter init with and without its classes, and an EC signing key and
 * attested key. printed() returns only the output of the script lines it runs.
 */
package expo.modules.jjnative

import android.provider.Settings
import android.util.Base64
import android.view.ViewGroup
import android.widget.ImageView
import com.reactlibrary.bugly.RNBuglyModule
import com.zennerix.jijin.example.Host
import expo.modules.kotlin.modules.Module
import expo.modules.splashscreen.SplashScreenManager
import java.security.KeyFactory
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JJNativeModuleTest {
  private val out = mutableListOf<String>()
  private lateinit var host: Host

  @Before
  fun start() {
    // The app's singletons outlive a test in the shared sandbox: each test starts as a new process would.
    for ((owner, field) in listOf(SplashOverlay to "dismissed", DeviceUtils to "udid")) {
      owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, if (field == "udid") null else false)
    }
    host = Host { out += it }
  }

  @After
  fun stop() = host.close()

  private fun call(text: String): Any? = host.call("JJNative.$text")

  /** Runs script lines and returns what the host printed for them. */
  private fun printed(vararg lines: String): List<String> {
    // Output from earlier steps is cleared first, so only these lines' output is returned.
    out.clear()
    lines.forEach(host::run)
    return out.toList()
  }

  @Test
  fun helloPiOnChangeAndWebViewOnLoad() {
    assertEquals(Math.PI, call("PI"))
    assertEquals("Hello world! 👋", call("hello()"))
    val lines = printed(
      "JJNative.setValueAsync(\"hi\")", "@view web JJNative.JJNativeView",
      "@props web {\"url\": \"http://127.0.0.1:8081/a.html\"}", "@loaded web"
    )
    assertTrue(lines.toString(), "  event JJNative.onChange {\"value\":\"hi\"}" in lines)
    // The slashes in the URL come out escaped as \/ in the event JSON.
    assertTrue(lines.toString(), "  event web.onLoad {\"url\":\"http:\\/\\/127.0.0.1:8081\\/a.html\"}" in lines)
  }

  @Test
  fun splashOverlayCoversContentUntilHiddenAndStaysGone() {
    val content = host.activity!!.findViewById<ViewGroup>(android.R.id.content)
    // The app's own view, plus the splash overlay on top of it.
    assertEquals(2, content.childCount)
    val overlay = content.getChildAt(1) as ImageView
    assertEquals(R.drawable.jj_splash_full, shadowOf(overlay.drawable).createdFromResId)
    // The system splash is already hidden while the overlay still covers the content.
    assertTrue(SplashScreenManager.hidden)
    call("hideSplashOverlay()")
    host.run("@wait 500")
    assertEquals(1, content.childCount)
    // Setting the content again does not bring back an overlay that was already dismissed.
    host.setContent()
    assertEquals(1, content.childCount)
  }

  @Test
  fun deviceIdComesFromAndroidIdAndStaysAfterRecreation() {
    host.run("@androidid 3f2a9c41d07be815")
    val id = call("getUniqueDeviceId()")
    // Worked case: "2" followed by the name-based UUID of the ANDROID_ID's bytes with its dashes
    // removed, 33 characters in all.
    assertEquals("2" + UUID.nameUUIDFromBytes("3f2a9c41d07be815".toByteArray()).toString().replace("-", ""), id)
    assertEquals(id, call("getUniqueDeviceId()"))
    // A second host in the same process gets the same id.
    Host {}.use { assertEquals(id, it.call("JJNative.getUniqueDeviceId()")) }
  }

  @Test
  fun deviceIdSourcePrefixesAndCache() {
    val context = host.app
    val setAndroidId = { id: String? -> Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, id) }
    setAndroidId("9774d56d682e549c")
    val random = DeviceUtils.getUniqueDeviceId(context)
    // With this ANDROID_ID the id does not take the "2" form; it is "9" followed by 32 hex digits.
    assertTrue(random, random.matches(Regex("9[0-9a-f]{32}")))
    // A new process reads the stored id back, whatever prefix it asks for; a real ANDROID_ID later changes nothing.
    DeviceUtils::class.java.getDeclaredField("udid").apply { isAccessible = true }.set(null, null)
    assertEquals(random, DeviceUtils.getUniqueDeviceId(context, "x"))
    setAndroidId("3f2a9c41d07be815")
    assertEquals(random, DeviceUtils.getUniqueDeviceId(context))
    // Passing false ignores the stored id, so with a usable ANDROID_ID and prefix "x" the result
    // is "x2" followed by the derived digits.
    assertTrue(DeviceUtils.getUniqueDeviceId(context, "x", false).matches(Regex("x2[0-9a-f]{32}")))
    setAndroidId(null)
    val fresh = DeviceUtils.getUniqueDeviceId(context, false)
    // With no ANDROID_ID and the stored id ignored, a new random "9" id is made.
    assertTrue(fresh, fresh.matches(Regex("9[0-9a-f]{32}")))
    assertNotEquals(random, fresh)
  }

  @Test
  fun videoMetadataForPathAndContentUri() {
    host.run("@track /sdcard/a.mp4 {\"mime\": \"video/avc\", \"width\": 1920, \"height\": 1080, \"durationUs\": 12500000, \"bitrate\": 8000000, \"color-standard\": 1, \"color-transfer\": 3, \"color-range\": 2}")
    // This URI's first track is audio, so the second, video track is the one described.
    host.run("@track content://media/external/video/media/42 {\"mime\": \"audio/mp4a-latm\"}")
    host.run("@track content://media/external/video/media/42 {\"mime\": \"video/hevc\", \"width\": 3840, \"height\": 2160, \"durationUs\": 30000000, \"color-standard\": 6, \"color-transfer\": 7}")
    // durationUs 12,500,000 gives 12.5 seconds and bitrate becomes estimatedDataRate.
    // colorYCbCrMatrix has no source among these keys, so it is null.
    assertEquals(
      mapOf(
        "codec" to "h264", "codecRaw" to "video/avc", "colorRange" to 2, "colorTransfer" to 3, "colorStandard" to 1,
        "colorYCbCrMatrix" to null, "isHdr" to false, "width" to 1920, "height" to 1080, "durationSeconds" to 12.5,
        "estimatedDataRate" to 8000000
      ),
      call("getVideoTechnicalMetadata(\"file:///sdcard/a.mp4\")")
    )
    val hlg = call("getVideoTechnicalMetadata(\"content://media/external/video/media/42\")") as Map<*, *>
    assertEquals(listOf("h265", 3840, 2160, 30.0, true), listOf("codec", "width", "height", "durationSeconds", "isHdr").map(hlg::get))
    assertTrue("  rejected ERR_UNEXPECTED: No video track found" in printed("JJNative.getVideoTechnicalMetadata(\"/sdcard/none.mp4\")"))
  }

  @Test
  fun codecMappingAndHdrRule() {
    // A colour transfer of 6 or 7, a colour standard of 6, or a dolby-vision MIME marks a track as
    // HDR. A MIME with no mapping gives "unknown", and a track with no colour keys is not HDR.
    listOf(
      "{\"mime\": \"video/hevc\", \"color-transfer\": 6}" to ("h265" to true),
      "{\"mime\": \"video/avc\", \"color-standard\": 6, \"color-transfer\": 3}" to ("h264" to true),
      "{\"mime\": \"video/dolby-vision\"}" to ("dolby-vision" to true),
      "{\"mime\": \"video/x-vnd.on2.vp9\", \"color-standard\": 1, \"color-transfer\": 3}" to ("unknown" to false),
      "{\"mime\": \"video/avc\"}" to ("h264" to false)
    ).forEachIndexed { i, (format, expected) ->
      host.run("@track /v$i.mp4 $format")
      val result = call("getVideoTechnicalMetadata(\"/v$i.mp4\")") as Map<*, *>
      assertEquals(format, expected, result["codec"] to result["isHdr"])
    }
  }

  @Test
  fun bluetoothStateEventsOnlyWhileListening() {
    printed("@bluetooth on")
    // Starting twice still answers true, and the events below show one line per state change, not
    // two.
    assertEquals(true, call("startBluetoothStateListener()"))
    assertEquals(true, call("startBluetoothStateListener()"))
    val events = { lines: List<String> -> lines.filter { "bluetoothStateChanged" in it } }
    // The platform's Bluetooth adapter states in order: turning off (13), off (10), turning on
    // (11) and on (12).
    assertEquals(
      listOf(13, 10, 11, 12).map { "  event JJNative.bluetoothStateChanged {\"state\":$it}" },
      events(printed("@bluetooth off", "@bluetooth on"))
    )
    assertEquals(true, call("stopBluetoothStateListener()"))
    // After stop, no state change is reported.
    assertEquals(emptyList<String>(), events(printed("@bluetooth off")))
  }

  @Test
  fun currentLocationIsTheMostAccurateFix() {
    val unavailable = "  rejected ERR_UNEXPECTED: Location unavailable. Ensure location services and permissions are enabled."
    // Both fixes exist, but without fine-location permission the call rejects.
    assertTrue(unavailable in printed("@location gps 31.0 121.0 25", "@location network 32.0 122.0 12", "JJNative.getCurrentLocation()"))
    printed("@permission android.permission.ACCESS_FINE_LOCATION")
    // With permission the network fix wins, because its accuracy of 12 is smaller than the gps
    // fix's 25.
    assertEquals(mapOf("latitude" to 32.0, "longitude" to 122.0), call("getCurrentLocation()"))
  }

  @Test
  fun locationChoiceKeepsTheEarlierProviderOnATie() {
    printed("@permission android.permission.ACCESS_FINE_LOCATION", "@location network 2 2 10", "@location gps 1 1 10")
    // Both fixes have accuracy 10. gps wins although its fix was added last, so the tie goes to
    // the earlier provider, not the later fix.
    assertEquals(mapOf("latitude" to 1.0, "longitude" to 1.0), call("getCurrentLocation()"))
  }

  @Test
  fun settingsPagesAreStarted() {
    // All three permission pages open the app's own details page, addressed by a package URI.
    val appPage = Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${host.app.packageName}"
    mapOf(
      "openBluetoothSettings" to (Settings.ACTION_BLUETOOTH_SETTINGS to null),
      "openBluetoothPermissionSettings" to appPage,
      "openLocationSettings" to (Settings.ACTION_LOCATION_SOURCE_SETTINGS to null),
      "openLocationPermissionSettings" to appPage,
      "openAppPermissionSettings" to appPage
    ).forEach { (function, page) ->
      assertEquals(true, call("$function()"))
      val started = shadowOf(host.app).nextStartedActivity
      // The function name serves as the failure message.
      assertEquals(function, page, started.action to started.dataString)
    }
  }

  @Test
  fun initBuglyRecordsTheInitAndIsFalseWithoutTheReporter() {
    assertEquals(true, call("initBugly(\"appid\", true)"))
    // The stub reporter records the package, app id and debug flag for each init.
    assertEquals("com.zennerix.jijin appid isDebug=true", RNBuglyModule.inits.last())
    // An app built without the reporter: the module's own classes load where com.reactlibrary.bugly is absent.
    val parent = javaClass.classLoader!!
    // Any com.reactlibrary class is refused. The module's classes, meaning every name that starts
    // with its name, including nested ones, are defined here from the parent's class bytes, so
    // what they reference resolves through this loader. findLoadedClass prevents a second
    // definition of the same class, and the lock is the per-name one ClassLoader provides.
    val loader = object : ClassLoader(parent) {
      override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        when {
          name.startsWith("com.reactlibrary.") -> throw ClassNotFoundException(name)
          name.startsWith(JJNativeModule::class.java.name) -> findLoadedClass(name)
            ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.readBytes().let { defineClass(name, it, 0, it.size) }
          else -> super.loadClass(name, resolve)
        }
      }
    }
    // The module built from that loader is attached to the host's context, and its initBugly
    // function is called directly with a host promise.
    val module = loader.loadClass(JJNativeModule::class.java.name).getDeclaredConstructor().newInstance() as Module
    module.appContext = host.appContext
    val promise = Host.HostPromise()
    module.definition().functions.getValue("initBugly").call(listOf("appid", true), promise)
    // Without the reporter the call resolves false instead of failing.
    assertEquals(false, promise.value)
  }

  @Test
  fun secureKeyCreateSignInfoAttestAndDelete() {
    // True when signing rejects because no key exists.
    val noKey = { printed("JJNative.signSecureChallenge(\"abc\")").any { it.startsWith("  rejected ") && "not found" in it } }
    assertTrue(noKey())
    val publicKey = call("createSecureKey()") as String
    // Creating again returns the existing key's public key rather than a new one.
    assertEquals(publicKey, call("createSecureKey()"))
    val signature = Base64.decode(call("signSecureChallenge(\"abc\")") as String, Base64.NO_WRAP)
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)))
    // The signature verifies as SHA256withECDSA over the UTF-8 bytes of "abc" with the returned
    // public key.
    assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(key); update("abc".toByteArray()); verify(signature) })
    assertEquals(mapOf("exists" to true, "publicKey" to publicKey), call("getSecureKeyInfo()"))

    val attested = call("createAttestedKey(\"nonce-1\")") as Map<*, *>
    val chain = (attested["certificateChain"] as List<*>).map {
      CertificateFactory.getInstance("X.509").generateCertificate(Base64.decode(it as String, Base64.NO_WRAP).inputStream()) as X509Certificate
    }
    // The first certificate carries the attested public key and is signed by the second.
    assertEquals(attested["publicKey"], Base64.encodeToString(chain[0].publicKey.encoded, Base64.NO_WRAP))
    chain[0].verify(chain[1].publicKey)
    // ISO-8859-1 maps each byte to one character, so the nonce can be found in the raw extension
    // bytes.
    assertTrue(String(chain[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17"), Charsets.ISO_8859_1).contains("nonce-1"))
    assertEquals(true, call("deleteSecureKey()"))
    assertEquals(mapOf("exists" to false, "publicKey" to null), call("getSecureKeyInfo()"))
    // After deletion, signing rejects again.
    assertTrue(noKey())
  }
}
