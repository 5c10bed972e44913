/*
 * Exercises the upload module against the stub OSS server. It covers STS init and bucket types,
 * simple and multipart uploads with progress, and rejections. It also covers resume records that
 * survive a failure or a cancel and then resume only the missing parts, record listing and
 * clearing, object deletion, and drawable sources. Each test has its own host and resets the
 * shared server's injected faults afterwards.
 */
package expo.modules.aliyunoss

import com.zennerix.jijin.R
import com.zennerix.jijin.example.Host
import com.zennerix.jijin.example.ossServer
import com.zennerix.jijin.ossstub.OssStubServer
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AliyunOssModuleTest {
  private val lines = mutableListOf<String>()
  private val host = Host { lines += it }
  /**
   * The folder where the module keeps one record per unfinished multipart upload.
   */
  private val records = File(host.reactContext.filesDir, "oss_resumable")

  @After
  fun tearDown() {
    // The stub server outlives a single test, so faults injected into it are cleared here.
    ossServer.failPart = null
    ossServer.hold = false
    host.close()
  }

  private fun init() = host.call("AliyunOss.initWithSTS(\"STS.id\", \"secret\", \"token\")")

  /**
   * Random is seeded with the size, so files of the same size have the same content.
   */
  private fun file(size: Int) = File.createTempFile("oss", ".bin").apply { writeBytes(Random(size).nextBytes(size)) }

  /**
   * A rejection yields null rather than a result map.
   */
  private fun upload(key: String, file: File, taskId: String = key, bucketType: String = "app") =
    host.call("AliyunOss.upload(\"$bucketType\", \"t\", \"$key\", \"${file.path}\", \"$taskId\")") as Map<*, *>?

  private fun stored(key: String) = ossServer.file("demo-app", "t/$key").readBytes()

  private fun pending() = (host.call("AliyunOss.getPendingUploads()") as List<*>).map { (it as Map<*, *>)["taskId"] }

  private fun rejection() = lines.last { it.startsWith("  rejected") }

  /**
   * Counts part requests since the last takeRequests call, which also drains them. Tests drain
   * first, so only the upload under test is counted.
   */
  private fun partsSent() = ossServer.takeRequests().count { "partNumber=" in it }

  @Test
  fun initWithSTSAndBucketTypes() {
    init()
    assertEquals(listOf("dev-public", "app", "dev-private", "test-public"), host.call("AliyunOss.getBucketTypes()"))
  }

  @Test
  fun smallFileUploadsSimplyWithRisingProgress() {
    init()
    val file = file(10_000)
    val result = upload("a.jpg", file, "t1")!!
    assertEquals("https://demo-app.oss-cn-hangzhou.aliyuncs.com/t/a.jpg", result["url"])
    assertEquals(listOf("t/a.jpg", "demo-app", "simple"), listOf(result["objectKey"], result["bucket"], result["type"]))
    assertEquals(OssStubServer.md5(file.readBytes()), result["eTag"])
    assertArrayEquals(file.readBytes(), stored("a.jpg"))
    val progress = lines.filter { it.startsWith("  event AliyunOss.onUploadProgress {\"taskId\":\"t1\"") }
      .map { it.substringAfter("\"progress\":").substringBefore(',').toDouble() }
    // At least three progress events, each strictly higher than the one before, ending at exactly
    // 1.0.
    assertTrue(progress.toString(), progress.size > 2 && progress.zipWithNext().all { (a, b) -> a < b } && progress.last() == 1.0)
  }

  @Test
  fun uploadRejectsWithoutClientBadTypeOrMissingFile() {
    val file = file(10)
    // Before initWithSTS there is no client, so the upload rejects.
    assertEquals(null, upload("e.jpg", file))
    assertEquals("  rejected ERROR: OSS client not initialized. Call initWithSTS first.", rejection())
    init()
    upload("e.jpg", file, bucketType = "nope")
    assertTrue(rejection(), rejection().startsWith("  rejected ERROR: Invalid bucket type: nope."))
    upload("e.jpg", File("/no/such.jpg"))
    assertEquals("  rejected ERROR: File not found: /no/such.jpg", rejection())
  }

  @Test
  fun largeFileUploadsInPartsAndDropsItsRecord() {
    init()
    val file = file(6_000_000)
    ossServer.takeRequests()
    assertEquals("resumable", upload("big.bin", file)!!["type"])
    assertArrayEquals(file.readBytes(), stored("big.bin"))
    // 6,000,000 bytes go up in six parts, and on success the upload's record is removed.
    assertEquals(6, partsSent())
    assertEquals(emptyList<String>(), records.list()!!.toList())
  }

  @Test
  fun failedUploadResumesWithOnlyTheMissingPart() {
    init()
    val file = file(5_500_000)
    ossServer.failPart = 3
    // A failure injected at part 3 rejects the upload but keeps its record under task t3.
    assertEquals(null, upload("cut.bin", file, "t3"))
    assertEquals("  rejected UPLOAD_ERROR: Part 3 failed.", rejection())
    ossServer.failPart = null
    assertEquals(listOf("t3"), pending())
    ossServer.takeRequests()
    val result = host.call("AliyunOss.resumeUpload(\"t3\", \"${file.path}\")") as Map<*, *>
    assertEquals("resumable", result["type"])
    // Resuming sends only the part that failed.
    assertEquals(1, partsSent())
    assertArrayEquals(file.readBytes(), stored("cut.bin"))
    assertEquals(emptyList<Any>(), pending())
  }

  @Test
  fun cancelledUploadRejectsStaysPendingAndResumesWithTheMissingParts() {
    init()
    val file = file(6_000_000)
    ossServer.takeRequests()
    // Holds the server, starts the upload without waiting, waits until a request is held, cancels,
    // and then releases the server.
    listOf("@oss hold on", "@start AliyunOss.upload(\"app\", \"t\", \"c.bin\", \"${file.path}\", \"c1\")", "@oss held", "AliyunOss.cancelUpload(\"c1\")", "@oss hold off")
      .forEach(host::run)
    host.waitFor(10_000) { "  AliyunOss.upload rejected CANCELLED: Upload cancelled" in lines }
    assertTrue(lines.toString(), "  AliyunOss.upload rejected CANCELLED: Upload cancelled" in lines)
    assertTrue(!ossServer.file("demo-app", "t/c.bin").exists())
    assertEquals(listOf("c1"), pending())
    val sent = partsSent()
    // The cancel landed after at least one part and before all six, so the resume must send
    // exactly the rest.
    assertTrue("$sent parts", sent in 1 until 6)
    host.call("AliyunOss.resumeUpload(\"c1\", \"${file.path}\")")
    assertEquals(6 - sent, partsSent())
    assertArrayEquals(file.readBytes(), stored("c.bin"))
  }

  @Test
  fun cancelledSimpleUploadRejects() {
    init()
    val file = file(10_000)
    listOf("@oss hold on", "@start AliyunOss.upload(\"app\", \"t\", \"s.jpg\", \"${file.path}\", \"s1\")", "@oss held", "AliyunOss.cancelUpload(\"s1\")", "@oss hold off")
      .forEach(host::run)
    host.waitFor(10_000) { lines.any { it.startsWith("  AliyunOss.upload ") } }
    assertEquals(listOf("  AliyunOss.upload rejected CANCELLED: Upload cancelled"), lines.filter { it.startsWith("  AliyunOss.upload ") })
  }

  @Test
  fun resumeRecordsDropOnSizeMismatchAndClear() {
    init()
    // Failing part 1 makes all three uploads reject, and each leaves a record.
    ossServer.failPart = 1
    val files = listOf(file(5_300_000), file(5_400_000), file(5_500_000))
    files.forEachIndexed { i, f -> upload("r$i.bin", f, "r$i") }
    ossServer.failPart = null
    assertEquals(setOf("r0", "r1", "r2"), pending().toSet())
    // One extra byte changes the file size. The resume rejects and drops that record, leaving the
    // other two.
    files[0].appendBytes(ByteArray(1))
    host.call("AliyunOss.resumeUpload(\"r0\", \"${files[0].path}\")")
    assertEquals("  rejected ERROR: File size mismatch, please re-upload", rejection())
    assertEquals(setOf("r1", "r2"), pending().toSet())
    host.call("AliyunOss.clearResumeInfo(\"r1\")")
    assertEquals(listOf("r2"), pending())
    host.call("AliyunOss.clearAllResumeInfo()")
    assertEquals(emptyList<Any>(), pending())
    // Clearing all records also removes their files from the folder.
    assertEquals(emptyList<String>(), records.list()!!.toList())
  }

  @Test
  fun deleteObjectRemovesIt() {
    init()
    upload("d.jpg", file(100))
    val result = host.call("AliyunOss.deleteObject(\"app\", \"t/d.jpg\")")
    assertEquals(mapOf("success" to true, "objectKey" to "t/d.jpg", "bucket" to "demo-app", "bucketType" to "app"), result)
    assertTrue(!ossServer.file("demo-app", "t/d.jpg").exists())
  }

  @Test
  fun drawablePathUploadsTheAppsDrawable() {
    init()
    val result = host.call("AliyunOss.upload(\"app\", \"t\", \"icon.png\", \"file:///android_res/drawable/assets_images_appicon.png\", \"t6\")")
    assertEquals("simple", (result as Map<*, *>)["type"])
    val png = host.app.resources.openRawResource(R.drawable.assets_images_appicon).use { it.readBytes() }
    assertArrayEquals(png, stored("icon.png"))
  }

  @Test
  fun typeAndPartSizeFollowFileSize() {
    init()
    assertEquals("simple", upload("five.bin", file(5 * 1024 * 1024))!!["type"])
    ossServer.takeRequests()
    // Exactly 5 MiB is still a simple upload, while 20 MiB plus one byte is resumable.
    assertEquals("resumable", upload("twenty.bin", file(20 * 1024 * 1024 + 1))!!["type"])
    // Eleven parts are expected. A fixed part size that cuts 6,000,000 bytes into six parts would
    // need at least 18 parts for 20,971,521 bytes, so the part size grows with the file.
    assertEquals(11, partsSent())
  }

  @Test
  fun pendingListsOnlyWholeJsonRecords() {
    init()
    records.mkdirs()
    File(records, "ok.json").writeText(
      """{"taskId":"ok","bucket":"demo-app","objectKey":"t/x","uploadId":"","fileSize":6000000,"filePath":"/x","bucketType":"app","createdAt":1}"""
    )
    File(records, "bad.json").writeText("{")
    File(records, "half.json").writeText("""{"taskId":"half"}""")
    File(records, "0123456789ABCDEF").writeText("UPLOADID")
    // Only ok.json is a whole record. The broken JSON, the record missing fields and the file
    // without .json are all skipped.
    val listed = host.call("AliyunOss.getPendingUploads()") as List<*>
    // fileSize comes back as a Long.
    assertEquals(listOf(6_000_000L), listed.map { (it as Map<*, *>)["fileSize"] })
    assertEquals(listOf("ok"), listed.map { (it as Map<*, *>)["taskId"] })
    host.call("AliyunOss.resumeUpload(\"half\", \"/x\")")
    // A record missing fields cannot be resumed either.
    assertEquals("  rejected ERROR: No resume info found for taskId: half", rejection())
  }
}
