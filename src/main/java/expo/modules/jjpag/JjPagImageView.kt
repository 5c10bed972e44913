/*
 * Hosts a PAGImageView that fills this Expo view and plays a PAG animation loaded from the app's
 * assets. The repeat count, scale mode and autoplay setters store their values, and setPath
 * applies them again to each file it loads. setAutoPlay starts playback only once a file has
 * loaded.
 */
package expo.modules.jjpag

import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import org.libpag.PAGFile
import org.libpag.PAGImageView
import org.libpag.PAGScaleMode

class JjPagImageView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  internal val pagImageView = PAGImageView(context)
  /**
   * Set by setPath, and becomes null when PAGFile.Load returns null; setAutoPlay checks it before
   * playing.
   */
  private var pagFile: PAGFile? = null
  private var autoPlay: Boolean = false
  /**
   * Kept so that setPath can apply it to a file loaded later.
   */
  private var repeatCount: Int = -1
  /**
   * Any unrecognised name falls back to LetterBox, both here and in setScaleMode.
   */
  private var scaleMode: String = "LetterBox"

  init {
    // 设置视图属性
    pagImageView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    pagImageView.visibility = VISIBLE
    addView(pagImageView)

    // 设置背景为透明
    setBackgroundColor(android.graphics.Color.TRANSPARENT)
  }

  /**
   * Loads the asset, then applies the stored repeat count, scale mode and autoplay flag, so props
   * set before the path still take effect. Exceptions are logged and swallowed, and pagFile keeps
   * its previous value.
   */
  fun setPath(assetPath: String) {
    try {
      Log.d("JjPagImageView", "开始加载PAG文件: $assetPath")
      // 从Android资产目录加载PAG文件
      pagFile = PAGFile.Load(context.assets, assetPath)

      if (pagFile != null) {
        // 设置PAG文件到PAGImageView
        pagImageView.setComposition(pagFile!!)

        // 设置重复次数
        pagImageView.setRepeatCount(repeatCount)

        // 设置缩放模式
        pagImageView.setScaleMode(
          when (scaleMode) {
            "None" -> PAGScaleMode.None
            "Stretch" -> PAGScaleMode.Stretch
            "LetterBox" -> PAGScaleMode.LetterBox
            "Zoom" -> PAGScaleMode.Zoom
            else -> PAGScaleMode.LetterBox
          }
        )

        // 如果设置了自动播放
        if (autoPlay) {
          Log.d("JjPagImageView", "自动播放PAG动画")
          pagImageView.play()
        } else {
          Log.d("JjPagImageView", "自动播放已禁用，等待手动播放")
        }
      } else {
        Log.e("JjPagImageView", "PAG文件加载失败: $assetPath")
      }
    } catch (e: Exception) {
      Log.e("JjPagImageView", "加载PAG文件异常: $assetPath", e)
      e.printStackTrace()
    }
  }

  /**
   * Turning autoplay on plays at once only if a file is already loaded; otherwise setPath starts
   * playback after loading. Turning it off does not stop playback.
   */
  fun setAutoPlay(value: Boolean) {
    autoPlay = value
    if (value && pagFile != null) {
      pagImageView.play()
    }
  }

  fun setRepeatCount(count: Int) {
    repeatCount = count
    pagImageView.setRepeatCount(count)
  }

  fun setRenderScale(scale: Double) {
    pagImageView.setRenderScale(scale.toFloat())
  }

  fun setCacheAllFramesInMemory(cache: Boolean) {
    pagImageView.setCacheAllFramesInMemory(cache)
  }

  /**
   * Stores the name for later loads and also applies it now; for example, "Fit" maps to LetterBox.
   */
  fun setScaleMode(mode: String) {
    scaleMode = mode
    pagImageView.setScaleMode(
      when (mode) {
        "None" -> PAGScaleMode.None
        "Stretch" -> PAGScaleMode.Stretch
        "LetterBox" -> PAGScaleMode.LetterBox
        "Zoom" -> PAGScaleMode.Zoom
        else -> PAGScaleMode.LetterBox
      }
    )
  }

  /**
   * Plays whatever composition the view currently holds, without checking that a file was loaded.
   */
  fun play() {
    pagImageView.play()
  }
}
