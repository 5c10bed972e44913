/*
 * Robolectric tests for the JjPictureSelector module. Scripts run through Host open the picker,
 * tap views by id, grant or deny permissions and print what is on screen. The printed lines are
 * matched against expected screens, dialog texts and the "openPictureSelector -> ..." result line.
 * play() puts the same four media files on the device before each script, and freshDevice() resets
 * a static guard in the picker library; some tests call the module's permission hooks directly on
 * a fragment attached to the host activity.
 */
package expo.modules.jjpictureselector

import android.Manifest
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.PictureSelectorFragment
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.utils.DoubleUtils
import com.zennerix.jijin.example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JjPictureSelectorModuleTest {
  private val out = mutableListOf<String>()
  private val host = Host { out += it }
  /**
   * The module instance Host built for the name "JjPictureSelector"; the permission tests call its
   * methods without opening the picker.
   */
  private val module = host.module("JjPictureSelector").first as JjPictureSelectorModule
  private val media = Manifest.permission.READ_MEDIA_IMAGES
  private val video = Manifest.permission.READ_MEDIA_VIDEO
  private val partial = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED

  @Before
  fun freshDevice() {
    // Each test's device clock starts again, but the library's double-tap guard remembers the last
    // test's clock in a static field.
    DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
  }

  @After
  fun close() = host.close()

  /** Three photos and a video on the device, then [lines]; returns what the lines printed. */
  private fun play(vararg lines: String, granted: Boolean = true): List<String> {
    // Added in this order, the photos show newest first in the grid after a camera cell: camera,
    // sea, garden, sunset.
    listOf("sunset.jpg", "garden.jpg", "sea.jpg", "clip.mp4 3000").forEach { host.run("@media examples/media/$it") }
    // With granted false the device has no media permission, which the permission tests need.
    if (granted) host.run("@permission $media $video")
    // Drops the setup output so only the script's lines are returned.
    out.clear()
    lines.forEach(host::run)
    // The live list, not a copy: later host.run calls append to it and out.clear() empties it.
    return out
  }

  /**
   * Checks presence only, not order or count.
   */
  private fun assertShown(lines: List<String>, vararg expected: String) =
    expected.forEach { line -> assertTrue("$line in $lines", lines.contains(line)) }

  /**
   * The picker fragment inside the top activity; first() throws if the picker is not open.
   */
  private val pickerFragment: PictureSelectorFragment
    get() = (host.topActivity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<PictureSelectorFragment>().first()

  @Test
  fun photoPickerShowsTheCustomBarsAndResolvesTheTwoPicks() {
    // btnCheck 0 and 1 pick the first two photo cells, sea.jpg and garden.jpg, so sunset.jpg stays
    // out of the result.
    val lines = play(
      "@start JjPictureSelector.openPictureSelector({\"mediaType\":\"photo\",\"maxSelection\":2})",
      "@show title_bar bottom_nar_bar ps_complete_select recycler",
      "@tap btnCheck 0", "@tap btnCheck 1", "@show ps_tv_select_num", "@tap ps_complete_select"
    )
    assertShown(
      lines, "  title_bar: TitleBar", "  bottom_nar_bar: CustomBottomNavBar", "  ps_complete_select: CustomCompleteSelectView",
      "  recycler: RecyclerPreloadView [camera, sea.jpg, garden.jpg, sunset.jpg]", "  ps_tv_select_num: AppCompatTextView \"2\""
    )
    val result = lines.single { it.startsWith("  JjPictureSelector.openPictureSelector -> ") }
    // sea.jpg was the third file added, so its content URI ends in /3; slashes print escaped as
    // \/.
    assertTrue(result, result.contains("\"uri\":\"content:\\/\\/media\\/external\\/images\\/media\\/3\""))
    // Width, height and size come from the example file; a photo reports duration 0.
    assertTrue(result, result.contains("\"mimeType\":\"image\\/jpeg\",\"width\":120,\"height\":90,\"duration\":0,\"size\":1981,\"fileName\":\"sea.jpg\""))
    assertTrue(result, result.contains("\"fileName\":\"garden.jpg\"") && !result.contains("sunset"))
  }

  @Test
  fun mediaTypeChoosesTheListAndTheLimitShowsItsDialog() {
    val lines = play(
      "@start JjPictureSelector.openPictureSelector({\"mediaType\":\"video\"})", "@show recycler", "@back",
      "@start JjPictureSelector.openPictureSelector({\"mediaType\":\"all\"})", "@show recycler", "@back",
      "@start JjPictureSelector.openPictureSelector()"
    )
    // Video mode lists only the clip; all mode lists the clip ahead of the photos.
    assertShown(lines, "  recycler: RecyclerPreloadView [camera, clip.mp4]", "  recycler: RecyclerPreloadView [camera, clip.mp4, sea.jpg, garden.jpg, sunset.jpg]")
    val config = SelectorProviders.getInstance().selectorConfig
    // Opened with no options, the library's shared config gets every media type and a limit of 16.
    assertEquals(SelectMimeType.ofAll() to 16, config.chooseMode to config.maxSelectNum)
    host.run("@back")
    out.clear()
    // With maxSelection 0 the second check already opens the limit dialog, whose message names 1,
    // so a zero limit ends as one.
    listOf("@start JjPictureSelector.openPictureSelector({\"mediaType\":\"photo\",\"maxSelection\":0})", "@tap btnCheck 0", "@tap btnCheck 1", "@show titleTextView messageTextView")
      .forEach(host::run)
    assertShown(out, "  titleTextView: AppCompatTextView \"已达到选择上限\"", "  messageTextView: AppCompatTextView \"最多只能选择1项\"")
  }

  @Test
  fun backWithASelectionAsksFirstAndWithoutOneClosesAtOnce() {
    // One check then back asks first; cancel keeps the picker, the top-left back followed by
    // confirm closes it, and a fresh open with nothing checked closes on back with no dialog.
    val lines = play(
      "@start JjPictureSelector.openPictureSelector({\"mediaType\":\"photo\"})", "@tap btnCheck 0",
      "@back", "@show titleTextView", "@tap cancelButton", "@show",
      "@tap ps_iv_left_back", "@tap confirmButton", "@show",
      "@start JjPictureSelector.openPictureSelector({\"mediaType\":\"photo\"})", "@back", "@show"
    )
    assertShown(lines, "  titleTextView: AppCompatTextView \"放弃已选内容？\"", "  screen PictureSelectorSupporterActivity: PictureSelectorFragment")
    // For each empty result, the script line echoed just before it, without its two-character
    // prefix, names the action that closed the picker.
    assertEquals(listOf("@tap confirmButton", "@back"), lines.indices.filter { lines[it] == "  JjPictureSelector.openPictureSelector -> []" }.map { lines[it - 1].drop(2) })
    // The host screen shows once after each of the two closes.
    assertEquals(2, lines.count { it == "  screen HostActivity: " })
  }

  @Test
  fun aRecreatedPickerDropsTheExitDialogAndAsksAgain() {
    play("@start JjPictureSelector.openPictureSelector({\"mediaType\":\"photo\"})", "@tap btnCheck 0", "@back")
    // Recreates the picker's activity while the exit dialog is up; the next @show lists no dialog,
    // and back must ask again before confirm resolves.
    host.started.last().recreate()
    out.clear()
    listOf("@show", "@back", "@tap confirmButton").forEach(host::run)
    assertEquals(
      listOf("  screen PictureSelectorSupporterActivity: PictureSelectorFragment", "  JjPictureSelector.openPictureSelector -> []"),
      out.filter { it.startsWith("  ") }
    )
  }

  @Test
  fun withoutPermissionTheBannerShowsOnceAndTheDeniedDialogOpensSettings() {
    // The first open shows the description dialog, and deny brings the denied dialog, whose
    // confirm opens the app's settings. The second open shows no description dialog, and cancel on
    // its denied dialog also resolves empty. The third open, with only partial access, shows the
    // add button and every media file.
    val lines = play(
      "@start JjPictureSelector.openPictureSelector()", "@show", "@deny", "@show messageTextView", "@tap confirmButton",
      "@start JjPictureSelector.openPictureSelector()", "@show", "@deny", "@tap cancelButton",
      "@start JjPictureSelector.openPictureSelector()", "@grant $partial", "@wait", "@show ps_iv_right_add recycler",
      granted = false
    )
    assertShown(
      lines, "  screen PictureSelectorSupporterActivity: PictureSelectorFragment, dialog JjPictureSelectorPermissionDescriptionDialog",
      "  messageTextView: AppCompatTextView \"未获得相册权限，无法选择照片和视频。请前往设置开启相册权限。\"",
      "  started activity android.settings.APPLICATION_DETAILS_SETTINGS package:com.zennerix.jijin",
      "  screen PictureSelectorSupporterActivity: PictureSelectorFragment",
      "  ps_iv_right_add: AppCompatImageView", "  recycler: RecyclerPreloadView [camera, clip.mp4, sea.jpg, garden.jpg, sunset.jpg]"
    )
    // One empty result comes from the settings confirm and one from the cancel.
    assertEquals(2, lines.count { it == "  JjPictureSelector.openPictureSelector -> []" })
  }

  @Test
  fun withPartialAccessLaterOpensAskNothingAndAddMoreAsksForTheRest() {
    val open = "@start JjPictureSelector.openPictureSelector({\"mediaType\":\"photo\"})"
    // Only two "asked" lines appear, from the first open and from the add-more tap; the two opens
    // between them show the photos without asking.
    val lines = play(
      open, "@grant $partial", "@wait", "@back", open, "@wait", "@show recycler", "@back",
      open, "@wait", "@show recycler", "@tap ps_iv_right_add", "@grant", granted = false
    )
    assertEquals(2, lines.count { it.startsWith("  asked ") })
    assertEquals(2, lines.count { it == "  recycler: RecyclerPreloadView [camera, sea.jpg, garden.jpg, sunset.jpg]" })
  }

  @Test
  fun noActivityRejects() {
    // The call runs with no current activity and is rejected with NO_ACTIVITY.
    val lines = play("@activity none", "JjPictureSelector.openPictureSelector({\"mediaType\":\"photo\"})")
    assertShown(lines, "  rejected NO_ACTIVITY: Current activity is null")
  }

  @Test
  fun permissionRules() {
    // A bare fragment, attached at once with commitNow, gives the permission hooks a host without
    // opening the picker.
    val fragment = Fragment()
    (host.activity as FragmentActivity).supportFragmentManager.beginTransaction().add(fragment, "rules").commitNow()
    val camera = arrayOf(Manifest.permission.CAMERA)
    // Any media request is widened to the whole read set with partial access; others are copied as they are.
    assertArrayEquals(arrayOf(media, video, partial), module.resolvePermissionRequestArray(fragment, arrayOf(video)))
    assertArrayEquals(camera, module.resolvePermissionRequestArray(fragment, camera))
    // A new array is returned even when nothing is widened.
    assertFalse(camera === module.resolvePermissionRequestArray(fragment, camera))
    // Partial access counts as granted, but partial access alone is not full access.
    assertFalse(module.hasRequiredPermissions(fragment, arrayOf(partial)))
    shadowOf(host.app).grantPermissions(partial)
    assertTrue(module.hasRequiredPermissions(fragment, arrayOf(media, video, partial)))
    assertFalse(module.hasRequiredPermissions(fragment, arrayOf(media, video)))
    // The tip shows for what is not granted, once per kind: album and camera apart.
    assertTrue(module.shouldShowPermissionDescriptionTip(fragment, arrayOf(media, video)))
    module.showPermissionDescriptionTip(fragment, arrayOf(media, video))
    // Runs pending main-thread work so the tip is actually shown before the next check.
    host.idle()
    assertFalse(module.shouldShowPermissionDescriptionTip(fragment, arrayOf(media, video)))
    assertTrue(module.shouldShowPermissionDescriptionTip(fragment, camera))
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
    assertFalse(module.shouldShowPermissionDescriptionTip(fragment, camera))
  }

  @Test
  fun aCameraDenialKeepsThePickerAndAnAlbumDenialClosesIt() {
    play("@start JjPictureSelector.openPictureSelector()")
    // A camera-only denial: cancel leaves the picker on screen.
    module.showPermissionDeniedDialog(pickerFragment, arrayOf(Manifest.permission.CAMERA))
    host.idle()
    listOf("@show messageTextView", "@tap cancelButton", "@show").forEach(host::run)
    // Adding album access to the denial makes cancel close the picker with an empty result and
    // return to the host screen.
    module.showPermissionDeniedDialog(pickerFragment, arrayOf(Manifest.permission.CAMERA, media))
    listOf("@tap cancelButton", "@show").forEach(host::run)
    assertEquals(
      listOf(
        "  messageTextView: AppCompatTextView \"未获得相机权限，无法拍摄。请前往设置开启相机权限。\"",
        "  screen PictureSelectorSupporterActivity: PictureSelectorFragment", "  JjPictureSelector.openPictureSelector -> []",
        "  screen HostActivity: "
      ),
      out.filter { it.startsWith("  ") && !it.startsWith("  started") }
    )
  }
}
