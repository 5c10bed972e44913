/*
 * A function object that loads a URL's string form into a view's WebView.
 */
package expo.modules.meetounatives

import java.net.URL

object LoadWebViewUrl : (ExpoMeetouNativesView, URL) -> Unit {
  override fun invoke(view: ExpoMeetouNativesView, url: URL) {
    view.webView.loadUrl(url.toString())
  }
}
