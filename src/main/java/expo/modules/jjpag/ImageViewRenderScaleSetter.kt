/*
 * Passes a Double render scale unchanged to the image view's setRenderScale.
 */
package expo.modules.jjpag

private object ImageViewRenderScaleSetter : (JjPagImageView, Double) -> Unit {
  override fun invoke(view: JjPagImageView, renderScale: Double) {
    view.setRenderScale(renderScale)
  }
}
