/*
 * Exposes to JavaScript an Expo module that uploads local files to fixed OSS buckets with STS
 * credentials, deletes objects, and shows a WebView. initWithSTS must run first: it fills one
 * client per bucket type, and upload, resumeUpload and deleteObject reject until it has. An upload
 * resolves the path, builds the object key and starts a thread that blocks on the SDK task. Files
 * over the threshold go through resumable multipart upload, which writes a per-task JSON record to
 * a shared directory so getPendingUploads and resumeUpload can continue after a cancel or failure.
 * Running tasks sit in uploadTasks, so cancelUpload can stop them; both upload paths send
 * onUploadProgress events.
 */
package expo.modules.aliyunoss

import android.net.Uri
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

class AliyunOssModule : Module() {
  // 私有变量
  private val clients = ConcurrentHashMap<String, OSSClient>()
  /**
   * The SDK's running upload tasks, which cancelUpload cancels. Reusing a taskId overwrites the
   * earlier entry.
   */
  private val uploadTasks = ConcurrentHashMap<String, OSSAsyncTask<*>>()
  /**
   * The comparison in upload is strict, so a file of exactly 5,242,880 bytes still goes through
   * simpleUpload.
   */
  private val multipartThreshold = 5 * 1024 * 1024L  // 5MB 阈值

  // Bucket 配置
  data class BucketConfig(
    val endpoint: String,
    val bucket: String
  )

  // 持久化控制信息（用于断点续传恢复）
  data class ResumeInfo(
    val taskId: String,
    val bucket: String,
    val objectKey: String,
    val uploadId: String,
    val fileSize: Long,
    val filePath: String,
    val bucketType: String,
    val createdAt: Long
  )

  /**
   * The SDK's part records and this module's <taskId>.json files share this directory, which is
   * why deleteAllResumeInfo clears both. With no reactContext the parent is null, and the path
   * becomes the relative "oss_resumable".
   */
  private fun getResumableDir(): File {
    val dir = File(appContext.reactContext?.filesDir, "oss_resumable")
    if (!dir.exists()) dir.mkdirs()
    return dir
  }

  // 解析文件路径：支持 file:// URI、Android drawable 资源路径
  private fun resolveFilePath(filePath: String): File {
    // 1. 处理 file:// URI
    val path = if (filePath.startsWith("file://")) {
      Uri.parse(filePath).path ?: filePath
    } else {
      filePath
    }
    val file = File(path)
    // A path that exists is used even when it is an android_res URI, so the resource lookup runs
    // only when nothing is at that path.
    if (file.exists()) return file

    // 2. Android 资源 ID：file:///android_res/drawable/resource_name.png
    if (filePath.startsWith("file:///android_res/drawable/")) {
      val resourceName = filePath.substringAfterLast("/").substringBeforeLast(".")
      val ctx = appContext.reactContext
      if (ctx != null) {
        var resId = ctx.resources.getIdentifier(resourceName, "drawable", ctx.packageName)
        if (resId == 0) resId = ctx.resources.getIdentifier(resourceName, "raw", ctx.packageName)
        if (resId != 0) {
          val cacheDir = File(ctx.cacheDir, "oss_res_cache")
          if (!cacheDir.exists()) cacheDir.mkdirs()
          // The cache file is always named ".png" and is copied only once. A copy failure deletes
          // the part copied and falls through to return the missing file.
          val cacheFile = File(cacheDir, "$resourceName.png")
          if (!cacheFile.exists()) {
            try {
              ctx.resources.openRawResource(resId).use { input ->
                cacheFile.outputStream().use { output -> input.copyTo(output) }
              }
            } catch (_: Exception) {
              cacheFile.delete()
            }
          }
          if (cacheFile.exists()) return cacheFile
        }
      }
    }

    return file // 返回原始 File 对象，后续由调用方检查 exists()
  }

  // Bucket 配置
  private val bucketConfigs = mapOf(
    "dev-public"  to BucketConfig("https://oss-cn-hangzhou.aliyuncs.com", "demo-dev-public"),
    "app" to BucketConfig("https://oss-cn-hangzhou.aliyuncs.com", "demo-app"),
    "dev-private" to BucketConfig("https://oss-cn-hangzhou.aliyuncs.com", "demo-dev-private"),
    "test-public" to BucketConfig("https://oss-cn-hangzhou.aliyuncs.com", "demo-test-public"),
  )

  override fun definition() = ModuleDefinition {
    // 模块定义
    Name("AliyunOss")

    // 事件定义
    Events("onUploadProgress")

    // 初始化 STS
    AsyncFunction("initWithSTS") { accessKeyId: String, accessKeySecret: String, securityToken: String ->
      val stsTokenProvider = OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)
      // Both timeouts are 15000 ms. Every client built below shares this configuration and this
      // one credential provider.
      val conf = ClientConfiguration().apply {
        connectionTimeout = 15000
        socketTimeout = 15000
        maxConcurrentRequest = 5
        maxErrorRetry = 2
      }

      // 为每个 bucket 类型创建客户端
      bucketConfigs.forEach { (bucketType, config) ->
        // The system property "aliyunoss.endpoint" points the clients at another server (runs and tests); file URLs keep config.endpoint.
        val client = OSSClient(appContext.reactContext, System.getProperty("aliyunoss.endpoint") ?: config.endpoint, stsTokenProvider, conf)
        clients[bucketType] = client
      }
    }

    // 获取所有 bucket 类型
    Function("getBucketTypes") {
      // mapOf keeps insertion order, so the list is dev-public, app, dev-private, test-public.
      return@Function bucketConfigs.keys.toList()
    }

    // 上传文件：大文件使用断点续传，小文件使用简单上传
    AsyncFunction("upload") { bucketType: String, dir: String, fileName: String, filePath: String, taskId: String, promise: Promise ->
      // 验证 bucket 类型
      val config = bucketConfigs[bucketType]
      // The checks run in a fixed order: bucket type, then client, then file. Each one rejects
      // with code ERROR before any thread starts.
      if (config == null) {
        promise.reject("ERROR", "Invalid bucket type: $bucketType. Valid types: ${bucketConfigs.keys}", null)
        return@AsyncFunction
      }

      val client = clients[bucketType]
      if (client == null) {
        promise.reject("ERROR", "OSS client not initialized. Call initWithSTS first.", null)
        return@AsyncFunction
      }

      // 检查文件是否存在
      val file = resolveFilePath(filePath)
      if (!file.exists()) {
        promise.reject("ERROR", "File not found: $filePath", null)
        return@AsyncFunction
      }

      // The SDK gets the absolute resolved path, not the caller's URI, so a drawable resource
      // uploads from its cached copy.
      val resolvedPath = file.absolutePath
      val fileSize = file.length()

      // 构造完整的 objectKey
      val objectKey = if (dir.isNotEmpty()) {
        "$dir/$fileName"
      } else {
        // An empty dir gives the bare fileName. For example, dir "photos" and fileName "a.jpg"
        // give "photos/a.jpg".
        fileName
      }

      // 在后台线程中执行上传
      Thread {
        // The upload methods block on task.result, so they run on a plain thread while the
        // AsyncFunction returns at once. For example, 6,291,456 bytes exceeds 5,242,880, so that
        // file takes the resumable path.
        if (fileSize > multipartThreshold) {
          resumableUpload(client, config.bucket, config.endpoint, objectKey, resolvedPath, fileSize, taskId, bucketType, promise)
        } else {
          simpleUpload(client, config.bucket, config.endpoint, objectKey, resolvedPath, taskId, bucketType, promise)
        }
      }.start()
    }

    // 获取所有未完成的上传任务（同步返回）
    Function("getPendingUploads") {
      // This lists unfinished, failed and cancelled resumable uploads, because their records are
      // deleted only on success, on a size mismatch or by a clear call.
      return@Function loadAllResumeInfo()
    }

    // 恢复断点续传
    AsyncFunction("resumeUpload") { taskId: String, filePath: String, promise: Promise ->
      // 1. 加载持久化的控制信息
      val resumeInfo = loadResumeInfo(taskId)
      if (resumeInfo == null) {
        promise.reject("ERROR", "No resume info found for taskId: $taskId", null)
        return@AsyncFunction
      }

      // Client, endpoint and bucket all come from the bucketType in the stored record, so the
      // caller supplies only taskId and the file location.
      val client = clients[resumeInfo.bucketType]
      if (client == null) {
        promise.reject("ERROR", "OSS client not initialized", null)
        return@AsyncFunction
      }

      val config = bucketConfigs[resumeInfo.bucketType]
      if (config == null) {
        promise.reject("ERROR", "Invalid bucket type", null)
        return@AsyncFunction
      }

      val file = resolveFilePath(filePath)
      if (!file.exists()) {
        promise.reject("ERROR", "File not found: $filePath", null)
        return@AsyncFunction
      }

      val resolvedPath = file.absolutePath

      // 校验文件大小是否一致，防止 SDK 断点记录与文件不匹配
      val currentFileSize = file.length()
      // On a size change only the .json record is deleted, so getPendingUploads stops listing the
      // task. The SDK's part record in the same directory is left in place.
      if (currentFileSize != resumeInfo.fileSize) {
        deleteResumeInfo(taskId)
        promise.reject("ERROR", "File size mismatch, please re-upload", null)
        return@AsyncFunction
      }

      // 2. 使用持久化信息中的 objectKey 和 bucket 恢复上传
      Thread {
        // The stored bucket and objectKey are used, so the object ends up at the same key as the
        // interrupted upload.
        resumeMultipartUpload(client, resumeInfo.bucket, config.endpoint, resumeInfo.objectKey, resolvedPath, currentFileSize, taskId, resumeInfo.bucketType, promise)
      }.start()
    }

    // 取消上传
    Function("cancelUpload") { taskId: String ->
      println("[OSS] 取消上传: taskId = $taskId")
      // A taskId that is unknown or already finished does nothing, because each upload method
      // removes its entry when the task ends.
      val task = uploadTasks[taskId]

      if (task == null) {
        println("[OSS] - 未找到上传任务")
        return@Function
      }

      println("[OSS] - 任务类型: ${task.javaClass.simpleName}")

      // The SDK stops the upload and its promise rejects CANCELLED. The .json record stays, so
      // getPendingUploads still lists a resumable task and resumeUpload finishes it.
      task.cancel()
      // 不在此处删除 recordDirectory，持久化控制信息由 clearResumeInfo 统一管理
      println("[OSS] - 取消完成，断点记录应保留在: ${getResumableDir().absolutePath}")

      // 从任务映射中移除
      uploadTasks.remove(taskId)
    }

    // 清除指定任务的持久化控制信息
    Function("clearResumeInfo") { taskId: String ->
      deleteResumeInfo(taskId)
    }

    // 清除所有持久化控制信息
    Function("clearAllResumeInfo") {
      // Every file in the directory is deleted, including the SDK's own part records, not just the
      // .json files.
      deleteAllResumeInfo()
    }

    // 删除 OSS 对象
    AsyncFunction("deleteObject") { bucketType: String, objectKey: String, promise: Promise ->
      val config = bucketConfigs[bucketType]
      if (config == null) {
        promise.reject("ERROR", "Invalid bucket type: $bucketType. Valid types: ${bucketConfigs.keys}", null)
        return@AsyncFunction
      }

      val client = clients[bucketType]
      if (client == null) {
        promise.reject("ERROR", "OSS client not initialized. Call initWithSTS first.", null)
        return@AsyncFunction
      }

      // The delete runs on its own thread, and DeleteObjectTask receives the promise to settle.
      Thread(DeleteObjectTask(config, objectKey, client, promise, bucketType)).start()
    }

    // The module's native view: a WebView showing `url`, sending onLoad
    View(AliyunOssView::class) {
      // Each new url value reloads the WebView with url.toString().
      Prop("url") { view: AliyunOssView, url: URL ->
        view.webView.loadUrl(url.toString())
      }
      Events("onLoad")
    }
  }

  // 简单上传（小文件）
  private fun simpleUpload(
    client: OSSClient,
    bucket: String,
    endpoint: String,
    objectKey: String,
    filePath: String,
    taskId: String,
    bucketType: String,
    promise: Promise
  ) {
    // Runs on the upload thread and blocks until the put ends. Both the success and failure paths
    // remove taskId from uploadTasks before settling the promise.
    try {
      val put = PutObjectRequest(bucket, objectKey, filePath)

      // Progress is a fraction: 524,288 of 2,097,152 bytes gives 0.25. An empty file gives 0.0/0,
      // which is NaN.
      put.progressCallback = OSSProgressCallback<PutObjectRequest> { _, currentSize, totalSize ->
        val progress = currentSize.toDouble() / totalSize
        sendEvent("onUploadProgress", mapOf(
          "taskId" to taskId,
          "progress" to progress,
          "bytesSent" to currentSize,
          "totalBytes" to totalSize,
          "type" to "simple",
          "bucketType" to bucketType
        ))
      }

      // 保存任务引用用于取消
      val task = client.asyncPutObject(put, null)
      // The task is registered before the thread blocks, so cancelUpload can reach it while the
      // put is running.
      uploadTasks[taskId] = task

      // 同步上传（在后台线程中调用）
      val putResult = task.result

      // 清理任务引用
      uploadTasks.remove(taskId)

      // 构造文件 URL
      val fileUrl = "https://${bucket}.${endpoint.replace("https://", "").replace("http://", "")}/$objectKey"

      promise.resolve(mapOf(
        "url" to fileUrl,
        "objectKey" to objectKey,
        "bucket" to bucket,
        "bucketType" to bucketType,
        "eTag" to (putResult.eTag ?: ""),
        "type" to "simple"
      ))
    } catch (e: Exception) {
      uploadTasks.remove(taskId)
      // A cancelled task surfaces as an exception. A message containing "cancel" in any case maps
      // to CANCELLED, and any other message, including a null one, maps to UPLOAD_ERROR.
      if (e.message.orEmpty().contains("cancel", ignoreCase = true)) {
        promise.reject("CANCELLED", "Upload cancelled", e)
      } else {
        promise.reject("UPLOAD_ERROR", e.message, e)
      }
    }
  }

  // 断点续传上传（大文件）
  private fun resumableUpload(
    client: OSSClient,
    bucket: String,
    endpoint: String,
    objectKey: String,
    filePath: String,
    fileSize: Long,
    taskId: String,
    bucketType: String,
    promise: Promise
  ) {
    try {
      val recordDirectory = getResumableDir().absolutePath

      // With a record directory, the SDK stores its progress there, so a later request for the
      // same bucket, key and file can reuse the parts already uploaded.
      val resumableUpload = ResumableUploadRequest(bucket, objectKey, filePath, recordDirectory)

      // 根据文件大小计算合适的分片大小
      val partSize = calcPartSize(fileSize)
      // For example, a 50 MB file gets 2 MB parts, which makes 25 parts.
      resumableUpload.setPartSize(partSize)

      // 设置进度回调
      resumableUpload.setProgressCallback { _, currentSize, totalSize ->
        val progress = currentSize.toDouble() / totalSize
        sendEvent("onUploadProgress", mapOf(
          "taskId" to taskId,
          "progress" to progress,
          "bytesSent" to currentSize,
          "totalBytes" to totalSize,
          "type" to "resumable",
          "bucketType" to bucketType
        ))
      }

      println("[OSS] 开始断点续传上传")
      println("[OSS] - taskId: $taskId")
      println("[OSS] - bucket: $bucket")
      println("[OSS] - objectKey: $objectKey")
      println("[OSS] - fileSize: $fileSize bytes (${fileSize / 1024.0 / 1024.0} MB)")
      println("[OSS] - partSize: ${partSize} bytes")
      println("[OSS] - recordDir: $recordDirectory")

      // 持久化控制信息（用于取消后恢复）
      saveResumeInfo(taskId, bucket, objectKey, "", fileSize, filePath, bucketType)

      // The task is registered under the caller's taskId so cancelUpload can find it. It is
      // removed on both success and failure. A cancel keeps the SDK's record and uploaded parts.
      resumableUpload.setDeleteUploadOnCancelling(false)
      val task = client.asyncResumableUpload(resumableUpload, null)
      uploadTasks[taskId] = task

      // 同步上传（在后台线程中调用）
      val result = task.result
      uploadTasks.remove(taskId)

      // 上传成功，删除持久化控制信息
      deleteResumeInfo(taskId)

      val fileUrl = "https://${bucket}.${endpoint.replace("https://", "").replace("http://", "")}/$objectKey"

      // 返回结果给前端
      promise.resolve(mapOf(
        "url" to fileUrl,
        "objectKey" to objectKey,
        "bucket" to bucket,
        "bucketType" to bucketType,
        "eTag" to (result.eTag ?: ""),
        "type" to "resumable"
      ))
    } catch (e: Exception) {
      // Neither branch deletes the .json record, so a failed or cancelled upload stays in
      // getPendingUploads and can go to resumeUpload.
      uploadTasks.remove(taskId)

      // A null message becomes "Unknown error". It does not contain "cancel", so it rejects as
      // UPLOAD_ERROR.
      val message = e.message ?: "Unknown error"
      if (message.contains("cancel", ignoreCase = true)) {
        promise.reject("CANCELLED", "Upload cancelled", e)
      } else {
        promise.reject("UPLOAD_ERROR", message, e)
      }
    }
  }

  // 恢复断点续传上传（使用记录恢复已上传的分片）
  private fun resumeMultipartUpload(
    client: OSSClient,
    bucket: String,
    endpoint: String,
    objectKey: String,
    filePath: String,
    fileSize: Long,
    taskId: String,
    bucketType: String,
    promise: Promise
  ) {
    // Builds the same request as resumableUpload, with the same bucket, key, file and record
    // directory, which lets the SDK find its earlier record. The stored uploadId is only logged.
    try {
      // 加载持久化信息
      val resumeInfo = loadResumeInfo(taskId)
      // The record is read again because clearResumeInfo can remove it between resumeUpload's
      // check and the start of this thread.
      if (resumeInfo == null) {
        promise.reject("ERROR", "No resume info found for taskId: $taskId", null)
        return
      }

      val recordDirectory = getResumableDir().absolutePath

      // 创建新的 ResumableUploadRequest
      val resumableUpload = ResumableUploadRequest(bucket, objectKey, filePath, recordDirectory)

      // 根据文件大小计算合适的分片大小
      val partSize = calcPartSize(fileSize)
      // The file size was checked equal to the stored size, so the part size matches the first
      // attempt. For example, 120 MB gets 5 MB parts both times.
      resumableUpload.setPartSize(partSize)

      // 设置进度回调
      resumableUpload.setProgressCallback { _, currentSize, totalSize ->
        val progress = currentSize.toDouble() / totalSize
        sendEvent("onUploadProgress", mapOf(
          "taskId" to taskId,
          "progress" to progress,
          "bytesSent" to currentSize,
          "totalBytes" to totalSize,
          "type" to "resumable",
          "bucketType" to bucketType
        ))
      }

      println("[OSS] 恢复断点续传上传")
      println("[OSS] - taskId: $taskId")
      println("[OSS] - bucket: $bucket")
      println("[OSS] - objectKey: $objectKey")
      println("[OSS] - uploadId: ${resumeInfo.uploadId}")
      println("[OSS] - fileSize: $fileSize bytes (${fileSize / 1024.0 / 1024.0} MB)")
      println("[OSS] - partSize: ${partSize} bytes")
      println("[OSS] - recordDir: $recordDirectory")

      // 列出 SDK 断点记录目录中的文件
      val sdkRecordFiles = File(recordDirectory).listFiles()
      println("[OSS] - SDK断点记录目录中的文件数: ${sdkRecordFiles?.size ?: 0}")
      sdkRecordFiles?.forEach { file ->
        println("[OSS]   - ${file.name} (${file.length()} bytes)")
      }

      // A resumed upload that is cancelled again also keeps its parts, so it can be resumed more
      // than once.
      resumableUpload.setDeleteUploadOnCancelling(false)
      val task = client.asyncResumableUpload(resumableUpload, null)
      uploadTasks[taskId] = task

      // 同步上传（在后台线程中调用）
      val result = task.result
      uploadTasks.remove(taskId)

      // 上传成功，删除持久化控制信息
      deleteResumeInfo(taskId)

      val fileUrl = "https://${bucket}.${endpoint.replace("https://", "").replace("http://", "")}/$objectKey"

      // 返回结果给前端
      promise.resolve(mapOf(
        "url" to fileUrl,
        "objectKey" to objectKey,
        "bucket" to bucket,
        "bucketType" to bucketType,
        "eTag" to (result.eTag ?: ""),
        "type" to "resumable"
      ))
    } catch (e: Exception) {
      uploadTasks.remove(taskId)

      val message = e.message ?: "Unknown error"
      if (message.contains("cancel", ignoreCase = true)) {
        promise.reject("CANCELLED", "Upload cancelled", e)
      } else {
        promise.reject("UPLOAD_ERROR", message, e)
      }
    }
  }

  // 持久化控制信息管理方法
  private fun resumeInfoFile(taskId: String): File {
    // The taskId is the file name as it stands, so each taskId has one record and saving again
    // overwrites it.
    return File(getResumableDir(), "$taskId.json")
  }

  /**
   * The record is written before the upload starts, so an interruption at any point still leaves
   * an entry for getPendingUploads. createdAt is in wall-clock milliseconds.
   */
  private fun saveResumeInfo(taskId: String, bucket: String, objectKey: String, uploadId: String, fileSize: Long, filePath: String, bucketType: String) {
    val json = org.json.JSONObject().apply {
      put("taskId", taskId)
      put("bucket", bucket)
      put("objectKey", objectKey)
      put("uploadId", uploadId)
      put("fileSize", fileSize)
      put("filePath", filePath)
      put("bucketType", bucketType)
      put("createdAt", System.currentTimeMillis())
    }
    // writeText replaces the whole file and writes it as UTF-8.
    resumeInfoFile(taskId).writeText(json.toString())
  }

  private fun loadResumeInfo(taskId: String): ResumeInfo? {
    val file = resumeInfoFile(taskId)
    if (!file.exists()) return null

    // A missing key or malformed JSON throws inside the try and gives null, the same result as a
    // missing file. resumeUpload reports either case as no resume info.
    return try {
      val json = org.json.JSONObject(file.readText())
      ResumeInfo(
        taskId = json.getString("taskId"),
        bucket = json.getString("bucket"),
        objectKey = json.getString("objectKey"),
        uploadId = json.getString("uploadId"),
        fileSize = json.getLong("fileSize"),
        filePath = json.getString("filePath"),
        bucketType = json.getString("bucketType"),
        createdAt = json.getLong("createdAt")
      )
    } catch (e: Exception) {
      null
    }
  }

  private fun loadAllResumeInfo(): List<Map<String, Any>> {
    val dir = getResumableDir()
    // The .json filter skips the SDK's own record files in the same directory. listFiles returning
    // null yields an empty list.
    val files = dir.listFiles { _, name -> name.endsWith(".json") } ?: return emptyList()
    return files.mapNotNull { file ->
      try {
        val json = org.json.JSONObject(file.readText())
        // Each record becomes a plain map, so it reaches JavaScript as an object with these keys.
        // A record that fails to parse is dropped by mapNotNull and stays on disk.
        mapOf(
          "taskId" to json.getString("taskId"),
          "bucket" to json.getString("bucket"),
          "objectKey" to json.getString("objectKey"),
          "uploadId" to json.getString("uploadId"),
          "fileSize" to json.getLong("fileSize"),
          "filePath" to json.getString("filePath"),
          "bucketType" to json.getString("bucketType"),
          "createdAt" to json.getLong("createdAt")
        )
      } catch (e: Exception) {
        null
      }
    }
  }

  private fun deleteResumeInfo(taskId: String) {
    // File.delete returns false for a missing file, so clearing an unknown taskId does nothing.
    resumeInfoFile(taskId).delete()
  }

  private fun deleteAllResumeInfo() {
    getResumableDir().listFiles()?.forEach { it.delete() }
  }

  // 根据文件大小计算分片大小
  private fun calcPartSize(fileSize: Long): Long {
    // The limits are inclusive: exactly 20 MB gets 1 MB parts (20 parts), while 20 MB plus one
    // byte gets 2 MB parts. A 1 GB file gets 10 MB parts, 103 in total since 1024/10 rounds up.
    return when {
      fileSize <= 20 * 1024 * 1024 -> 1024 * 1024L // 1MB
      fileSize <= 100 * 1024 * 1024 -> 2 * 1024 * 1024L // 2MB
      fileSize <= 500 * 1024 * 1024 -> 5 * 1024 * 1024L // 5MB
      else -> 10 * 1024 * 1024L // 10MB
    }
  }
}
