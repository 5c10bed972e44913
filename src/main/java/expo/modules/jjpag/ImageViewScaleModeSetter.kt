/*
 * Passes a scale mode string unchanged to the image view's setScaleMode.
 */
package expo.modules.jjpag

private object ImageViewScaleModeSetter : (JjPagImageView, String) -> Unit {
  override fun invoke(view: JjPagImageView, scaleMode: String) {
    view.setScaleMode(scaleMode)
  }
}
