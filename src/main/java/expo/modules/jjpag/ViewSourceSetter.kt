/*
 * Loads a source string into a JjPagView by passing it to loadPAGFile.
 */
package expo.modules.jjpag

private object ViewSourceSetter : (JjPagView, String) -> Unit {
  override fun invoke(view: JjPagView, source: String) {
    view.loadPAGFile(source)
  }
}
