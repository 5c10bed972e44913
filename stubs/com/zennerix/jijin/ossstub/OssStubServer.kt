// Stand-in for the Aliyun OSS cloud (the object-storage service the AliyunOss module uploads to): a
// small server on 127.0.0.1 answering the requests the OSS Android SDK sends (put, multipart
// init/part/list/complete/abort, delete) in OSS's form. Objects are stored per bucket in a folder.
package com.zennerix.jijin.ossstub

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class OssStubServer(val root: File) : Closeable {
  private class Upload(val bucket: String, val key: String) {
    val parts = ConcurrentSkipListMap<Int, ByteArray>()
    @Volatile var completed: String? = null
  }

  private val server = MockWebServer()
  private val log = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
  private val uploads = ConcurrentHashMap<String, Upload>()

  /** Requests served since [takeRequests], as `VERB /bucket/key?query`. */
  private val requests = mutableListOf<String>()

  /** Upload-part requests with this part number fail with 500 InternalError while set. */
  @Volatile var failPart: Int? = null

  /** While set, upload requests (object puts and parts) wait here, unanswered, until it is cleared. */
  @Volatile var hold = false

  /** Upload requests waiting now because of [hold]. */
  val held = AtomicInteger()

  val endpoint: String
    get() = "http://127.0.0.1:${server.port}"

  fun start() {
    server.setDispatcher(object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = try {
        serve(request)
      } catch (e: Exception) {
        error(500, "InternalError", e.toString())
      }
    })
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  fun file(bucket: String, key: String) = File(File(root, bucket), key)

  fun takeRequests(): List<String> = synchronized(requests) { requests.toList().also { requests.clear() } }

  /**
   * Requests are served without any check of their signature or Authorization header, whereas OSS
   * refuses a request whose signature does not match with 403.
   */
  private fun serve(request: RecordedRequest): MockResponse {
    val url = request.requestUrl
    val segments = url.pathSegments()
    // Any bucket name is accepted, and its folder is made on the first write; OSS answers
    // NoSuchBucket with 404 for a bucket that does not exist.
    val bucket = segments[0]
    val key = segments.drop(1).joinToString("/")
    synchronized(requests) { requests += "${request.method} ${request.path}" }
    if (request.method == "PUT" && hold) {
      held.incrementAndGet()
      while (hold) Thread.sleep(10)
      held.decrementAndGet()
    }
    if (bucket.isEmpty() || key.isEmpty()) return error(400, "InvalidArgument", "Bucket and object key are required")
    val uploadId = url.queryParameter("uploadId")
    val upload = uploadId?.let { uploads[it] }
    if (uploadId != null && (upload == null || upload.bucket != bucket || upload.key != key)) {
      return error(404, "NoSuchUpload", "The specified upload does not exist.")
    }
    return when {
      request.method == "POST" && "uploads" in url.queryParameterNames() -> {
        val id = UUID.randomUUID().toString().replace("-", "").uppercase()
        uploads[id] = Upload(bucket, key)
        xml("<InitiateMultipartUploadResult><Bucket>$bucket</Bucket><Key>${esc(key)}</Key><UploadId>$id</UploadId></InitiateMultipartUploadResult>")
      }
      request.method == "PUT" && upload != null -> {
        val number = url.queryParameter("partNumber")?.toIntOrNull()
          ?: return error(400, "InvalidArgument", "partNumber is required")
        if (number == failPart) return error(500, "InternalError", "Part $number failed.")
        val bytes = request.body.readByteArray()
        upload.parts[number] = bytes
        MockResponse().addHeader("ETag", "\"${md5(bytes)}\"").withId()
      }
      // Every listed part carries the same fixed LastModified, unlike OSS, which reports when each
      // part was uploaded.
      request.method == "GET" && upload != null -> xml(upload.parts.entries.joinToString(
        "", "<ListPartsResult><Bucket>$bucket</Bucket><Key>${esc(key)}</Key><UploadId>$uploadId</UploadId><IsTruncated>false</IsTruncated>", "</ListPartsResult>"
      ) { (n, bytes) ->
        "<Part><PartNumber>$n</PartNumber><LastModified>2024-01-01T00:00:00.000Z</LastModified><ETag>\"${md5(bytes)}\"</ETag><Size>${bytes.size}</Size></Part>"
      })
      request.method == "POST" && upload != null -> synchronized(upload) {
        upload.completed?.let { return xml(it) }
        val listed = Regex("<Part>\\s*<PartNumber>(\\d+)</PartNumber>\\s*<ETag>\"?([^<\"]*)\"?</ETag>\\s*</Part>")
          .findAll(request.body.readUtf8()).map { it.groupValues[1].toInt() to it.groupValues[2] }.toList()
        if (listed.isEmpty()) return error(400, "MalformedXML", "The XML you provided was not well-formed.")
        val chosen = listed.map { (n, eTag) ->
          upload.parts[n]?.takeIf { md5(it) == eTag } ?: return error(400, "InvalidPart", "Part $n was not uploaded or its ETag does not match.")
        }
        val target = file(bucket, key)
        target.parentFile.mkdirs()
        target.outputStream().use { out -> chosen.forEach(out::write) }
        val eTag = md5(listed.joinToString("") { it.second }.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) + "-${listed.size}"
        upload.parts.clear()
        val result = "<CompleteMultipartUploadResult><Location>$endpoint/$bucket/${esc(key)}</Location><Bucket>$bucket</Bucket><Key>${esc(key)}</Key><ETag>\"$eTag\"</ETag></CompleteMultipartUploadResult>"
        upload.completed = result
        xml(result)
      }
      request.method == "DELETE" && upload != null -> {
        uploads.remove(uploadId)
        MockResponse().setResponseCode(204).withId()
      }
      request.method == "PUT" -> {
        val bytes = request.body.readByteArray()
        val target = file(bucket, key)
        target.parentFile.mkdirs()
        target.writeBytes(bytes)
        MockResponse().addHeader("ETag", "\"${md5(bytes)}\"").withId()
      }
      request.method == "DELETE" -> {
        file(bucket, key).delete()
        MockResponse().setResponseCode(204).withId()
      }
      else -> error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.")
    }
  }

  private fun MockResponse.withId() = addHeader("x-oss-request-id", UUID.randomUUID().toString())

  private fun xml(body: String) = MockResponse().addHeader("Content-Type", "application/xml")
    .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n$body").withId()

  private fun error(status: Int, code: String, message: String) = xml(
    "<Error><Code>$code</Code><Message>${esc(message)}</Message><RequestId>${UUID.randomUUID()}</RequestId><HostId>127.0.0.1</HostId></Error>"
  ).setResponseCode(status)

  private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  override fun close() = server.shutdown()

  companion object {
    fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
  }
}
