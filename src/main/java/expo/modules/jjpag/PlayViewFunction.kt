package expo.modules.jjpag

import expo.modules.kotlin.Promise

private object PlayViewFunction : (Array<out Any?>, Promise) -> Unit {
  /**
   * The view is the first argument; the promise settles once the call is done.
   */
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val view = args[0] as JjPagView
    view.play()
    promise.resolve(null)
  }
}
