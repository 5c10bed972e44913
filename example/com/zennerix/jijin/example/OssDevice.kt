package com.zennerix.jijin.example

import com.zennerix.jijin.ossstub.OssStubServer
import java.io.File
import kotlin.random.Random

/** The OSS cloud of this machine: one stand-in server for the whole run, its objects under target/oss-stub. */
val ossServer: OssStubServer by lazy {
  OssStubServer(File("target/oss-stub").apply { deleteRecursively() }).apply {
    start()
    System.setProperty("aliyunoss.endpoint", endpoint)
  }
}

/**
 * Starts the OSS stand-in, points AliyunOss at it and adds `@oss …`: `file PATH BYTES` (writes a file to
 * upload), `fail-part N|off`, `hold on|off` (upload requests wait unanswered), `held` (waits until one does),
 * `ls BUCKET` (the stored objects), `requests` (served since last asked), `records` (the module's resume records).
 */
fun Host.installOssDevice() {
  ossServer
  device["oss"] = { arg ->
    val words = arg.split(' ')
    when (words[0]) {
      "file" -> {
        val bytes = Random(words[2].toLong()).nextBytes(words[2].toInt())
        File(words[1]).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        out("  wrote ${words[1]} ${bytes.size} bytes, md5 ${OssStubServer.md5(bytes)}")
      }
      "fail-part" -> ossServer.failPart = words[1].toIntOrNull()
      "hold" -> ossServer.hold = words[1] == "on"
      "held" -> {
        waitFor(10_000) { ossServer.held.get() > 0 }
        out("  upload requests held: ${ossServer.held.get() > 0}")
      }
      "ls" -> File(ossServer.root, words[1]).walk().filter { it.isFile }.sorted().forEach {
        out("  ${it.relativeTo(ossServer.root)} ${it.length()} bytes, md5 ${OssStubServer.md5(it.readBytes())}")
      }
      "requests" -> ossServer.takeRequests().forEach { out("  served $it") }
      "records" -> out("  records: " + File(reactContext.filesDir, "oss_resumable").list().orEmpty().sorted())
      else -> error("Unknown @oss command ${words[0]}")
    }
  }
}
