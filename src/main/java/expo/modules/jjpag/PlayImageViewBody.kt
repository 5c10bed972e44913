/*
 * Casts args[0] to JjPagImageView and plays it; any other first argument throws
 * ClassCastException.
 */
package expo.modules.jjpag

private object PlayImageViewBody : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val view = args[0] as JjPagImageView
    view.play()
  }
}
