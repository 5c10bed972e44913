/*
 * Forwards a Boolean autoplay flag to a JjPagView through setAutoPlay.
 */
package expo.modules.jjpag

private object ViewAutoPlaySetter : (JjPagView, Boolean) -> Unit {
  override fun invoke(view: JjPagView, autoPlay: Boolean) {
    view.setAutoPlay(autoPlay)
  }
}
