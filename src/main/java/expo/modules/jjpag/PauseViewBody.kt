/*
 * Casts args[0] to JjPagView and pauses it; any other first argument throws ClassCastException.
 */
package expo.modules.jjpag

private object PauseViewBody : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val view = args[0] as JjPagView
    view.pause()
  }
}
