/*
 * Passes a scale mode string unchanged to the JjPagView's setScaleMode.
 */
package expo.modules.jjpag

private object ViewScaleModeSetter : (JjPagView, String) -> Unit {
  override fun invoke(view: JjPagView, scaleMode: String) {
    view.setScaleMode(scaleMode)
  }
}
