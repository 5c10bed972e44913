package expo.modules.jjpag

import android.content.Context
import android.util.Log
import android.widget.RelativeLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.libpag.PAGFile
import org.libpag.PAGScaleMode
import org.libpag.PAGView

class JjPagView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  /**
   * Each dispatcher is called with an empty map by the listener registered in init.
   */
  private val onAnimationStart by MapEventDispatcher()
  private val onAnimationEnd by MapEventDispatcher()
  private val onAnimationRepeat by MapEventDispatcher()
  private val onAnimationCancel by MapEventDispatcher()

  internal val pagView = PAGView(context).apply {
    layoutParams = RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,
      RelativeLayout.LayoutParams.MATCH_PARENT
    )
    // 确保视图可见
    visibility = VISIBLE
  }

  private var pagFile: PAGFile? = null
  private var autoPlay: Boolean = false
  /**
   * The stored repeat count, scale mode and autoPlay values are reapplied by applyPagConfig after
   * every load.
   */
  private var repeatCount: Int = -1
  private var scaleMode: String = "LetterBox"
  private var currentSource: String? = null

  init {
    addView(pagView)
    // 设置背景为透明
    setBackgroundColor(android.graphics.Color.TRANSPARENT)
    pagView.addListener(object : PAGView.PAGViewListener {
      override fun onAnimationStart(view: PAGView) {
        onAnimationStart(emptyMap())
      }

      override fun onAnimationEnd(view: PAGView) {
        onAnimationEnd(emptyMap())
      }

      override fun onAnimationCancel(view: PAGView) {
        onAnimationCancel(emptyMap())
      }

      override fun onAnimationRepeat(view: PAGView) {
        onAnimationRepeat(emptyMap())
      }

      override fun onAnimationUpdate(view: PAGView) {
        // 动画更新回调，可以在这里处理进度等信息
      }
    })
  }

  fun loadPAGFile(source: String) {
    // 保存当前source用于下载回调的校验
    currentSource = source
    // 先停止当前动画
    pagView.stop()
    when {
      isRemoteUrl(source) -> loadRemotePAGFile(source)
      source.startsWith("file://") -> loadPAGFileFromPath(source.removePrefix("file://"), source)
      source.startsWith("/") -> loadPAGFileFromPath(source, source)
      else -> loadPAGFileFromAssets(source)
    }
  }

  /**
   * 判断是否为网络地址
   */
  private fun isRemoteUrl(source: String): Boolean {
    return source.startsWith("http://", ignoreCase = true)
      || source.startsWith("https://", ignoreCase = true)
  }

  /**
   * 获取远程PAG路径对应的约定缓存文件
   */
  private fun cacheFileForSource(source: String): File {
    val cacheDir = File(context.cacheDir, "jjpag")
    // SHA-1 gives 20 bytes, which become 40 hex characters. The same URL therefore always maps to
    // the same "<40 hex>.pag" file, so a second load of that URL hits the cache.
    val hash = MessageDigest.getInstance("SHA-1")
      .digest(source.toByteArray())
      .joinToString("") { "%02x".format(it) }
    return File(cacheDir, "$hash.pag")
  }

  /**
   * 加载远程PAG文件
   */
  private fun loadRemotePAGFile(source: String) {
    val cacheFile = cacheFileForSource(source)
    // 已缓存时直接加载，避免重复下载
    if (cacheFile.exists()) {
      loadPAGFileFromPath(cacheFile.absolutePath, source)
      return
    }
    // 在后台线程下载文件
    Thread {
      var connection: HttpURLConnection? = null
      // Each download writes a file of its own, renamed to the cache file once whole, so a cut or
      // concurrent download is never taken as cached.
      var partFile: File? = null
      try {
        cacheFile.parentFile?.mkdirs()
        // The temp file sits in the cache directory, so renameTo only moves it within that
        // directory.
        partFile = File.createTempFile(cacheFile.name, ".part", cacheFile.parentFile)
        val url = URL(source)
        // 设置连接与读取超时
        connection = (url.openConnection() as HttpURLConnection).apply {
          connectTimeout = 15000
          readTimeout = 15000
        }
        val responseCode = connection.responseCode
        // A non-2xx status such as 404 throws into the catch block, which deletes the part file.
        if (responseCode !in 200..299) {
          throw IllegalStateException("PAG文件下载失败，HTTP $responseCode")
        }
        connection.inputStream.use { input ->
          partFile.outputStream().use { output ->
            input.copyTo(output)
          }
        }
        partFile.renameTo(cacheFile)
        // The load is posted so it runs on the view's UI thread rather than on the download
        // thread.
        post {
          // 关键校验：延迟返回后，若组件已切换地址则不再加载旧内容
          if (currentSource == source) {
            loadPAGFileFromPath(cacheFile.absolutePath, source)
          }
        }
      } catch (e: Exception) {
        // Deletes the partly written download; the cache file only ever holds a whole one.
        partFile?.delete()
        Log.e("JjPagView", "下载PAG文件异常: $source", e)
        e.printStackTrace()
      } finally {
        connection?.disconnect()
      }
    }.start()
  }

  /**
   * 应用重复次数与缩放模式，并在需要时自动播放
   */
  private fun applyPagConfig() {
    pagView.setRepeatCount(repeatCount)
    // 缩放模式：0 None，1 Stretch，2 LetterBox，3 Zoom
    val scaleModeValue = when (scaleMode) {
      "Zoom" -> PAGScaleMode.Zoom
      "Stretch" -> PAGScaleMode.Stretch
      "None" -> PAGScaleMode.None
      else -> PAGScaleMode.LetterBox
    }
    pagView.setScaleMode(scaleModeValue)

    // 根据 autoPlay 决定是否自动播放
    if (autoPlay) {
      Log.d("JjPagView", "自动播放PAG动画")
      pagView.play()
    } else {
      Log.d("JjPagView", "自动播放已禁用，等待手动播放")
      // 不自动播放
    }
  }

  private fun loadPAGFileFromPath(filePath: String, source: String) {
    try {
      Log.d("JjPagView", "开始加载PAG文件: $source")
      // pagFile is overwritten even when loading fails, so a null result also stops setAutoPlay
      // from calling play.
      pagFile = PAGFile.Load(filePath)
      if (pagFile == null) {
        Log.e("JjPagView", "PAG文件加载失败: $source")
        return
      }

      // 设置PAGFile到PAGView
      pagView.setComposition(pagFile)

      applyPagConfig()
    } catch (e: Exception) {
      Log.e("JjPagView", "加载PAG文件异常: $source", e)
      e.printStackTrace()
    }
  }

  private fun loadPAGFileFromAssets(assetPath: String) {
    try {
      Log.d("JjPagView", "开始加载PAG文件: $assetPath")
      pagFile = PAGFile.Load(context.assets, assetPath)
      if (pagFile == null) {
        Log.e("JjPagView", "PAG文件加载失败: $assetPath")
        return
      }

      // 设置PAGFile到PAGView
      pagView.setComposition(pagFile)

      applyPagConfig()
    } catch (e: Exception) {
      Log.e("JjPagView", "加载PAG文件异常: $assetPath", e)
      e.printStackTrace()
    }
  }

  fun setAutoPlay(value: Boolean) {
    autoPlay = value
    // If no file has loaded yet, applyPagConfig starts playback once one does.
    if (value && pagFile != null) {
      pagView.play()
    }
  }

  fun setRepeatCount(count: Int) {
    repeatCount = count
    // The count is applied to the current composition right away and also stored for later loads.
    pagView.setRepeatCount(count)
  }

  fun setScaleMode(mode: String) {
    scaleMode = mode
    // This uses the same mapping as applyPagConfig, so both paths agree on the fallback to
    // LetterBox.
    val scaleModeValue = when (mode) {
      "Zoom" -> PAGScaleMode.Zoom
      "Stretch" -> PAGScaleMode.Stretch
      "None" -> PAGScaleMode.None
      else -> PAGScaleMode.LetterBox
    }
    pagView.setScaleMode(scaleModeValue)
  }

  fun play() {
    pagView.play()
  }

  fun pause() {
    pagView.pause()
  }

  fun stop() {
    pagView.stop()
  }

  fun setProgress(progress: Double) {
    // The value is passed through unchecked, and no range is enforced here.
    pagView.setProgress(progress)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // 从窗口移除时即停止动画
    pagView.stop()
    // The cache is freed only after playback has stopped.
    pagView.freeCache()
  }
}
