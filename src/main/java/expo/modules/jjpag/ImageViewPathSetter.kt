/*
 * Passes a source string unchanged to the image view's setPath.
 */
package expo.modules.jjpag

private object ImageViewPathSetter : (JjPagImageView, String) -> Unit {
  override fun invoke(view: JjPagImageView, source: String) {
    view.setPath(source)
  }
}
