/*
 * Hosts a WebView that fills its parent inside an Expo view, and reports each finished page load
 * to JavaScript as an onLoad event carrying the page URL.
 */
package expo.modules.aliyunoss

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class AliyunOssView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onLoad by EventDispatcher()

  internal val webView = WebView(context).apply {
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String) {
        // Sends only the finished page's URL, under the key url, with no title or status.
        onLoad(mapOf("url" to url))
      }
    }
  }

  init {
    addView(webView)
  }
}
