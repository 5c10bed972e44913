/*
 * Shows a WebView that fills this Expo view and emits an onLoad event carrying the page URL each
 * time a page finishes loading. The webView is internal, so other code in the module can load
 * content into it.
 */
package expo.modules.meetounatives

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

class ExpoMeetouNativesView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  internal val webView = WebView(context)
  private val onLoad by MapEventDispatcher()

  init {
    webView.layoutParams =
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT,
      )
    webView.webViewClient =
      object : WebViewClient() {
        override fun onPageFinished(
          view: WebView,
          url: String,
        ) {
          onLoad(mapOf("url" to url))
        }
      }
    addView(webView)
  }
}
