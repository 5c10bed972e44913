/*
 * Passes an Int repeat count unchanged to the image view's setRepeatCount.
 */
package expo.modules.jjpag

private object ImageViewRepeatCountSetter : (JjPagImageView, Int) -> Unit {
  override fun invoke(view: JjPagImageView, repeatCount: Int) {
    view.setRepeatCount(repeatCount)
  }
}
