package expo.modules.jjpag

import expo.modules.kotlin.Promise

private object PlayImageViewFunction : (Array<out Any?>, Promise) -> Unit {
  /**
   * The args array is never read in this overload.
   */
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    // Promise-taking overload: the promise argument is treated as the view
    val view = promise as JjPagImageView
    view.play()
  }
}
