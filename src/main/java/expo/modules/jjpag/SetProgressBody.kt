/*
 * Sets the progress of the JjPagView passed as args[0].
 */
package expo.modules.jjpag

private object SetProgressBody : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val rawView = args[0]
    val rawProgress = args[1]
    // Any Number is accepted, so an Int 1 becomes 1.0; a non-Number throws before the view is
    // cast.
    val progress = (rawProgress as Number).toDouble()
    val view = rawView as JjPagView
    view.setProgress(progress)
  }
}
