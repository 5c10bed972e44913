/*
 * Passes an Int repeat count unchanged to the JjPagView's setRepeatCount.
 */
package expo.modules.jjpag

private object ViewRepeatCountSetter : (JjPagView, Int) -> Unit {
  override fun invoke(view: JjPagView, repeatCount: Int) {
    view.setRepeatCount(repeatCount)
  }
}
