/*
 * Forwards a Boolean autoplay flag to a JjPagImageView through setAutoPlay.
 */
package expo.modules.jjpag

private object ImageViewAutoPlaySetter : (JjPagImageView, Boolean) -> Unit {
  override fun invoke(view: JjPagImageView, autoPlay: Boolean) {
    view.setAutoPlay(autoPlay)
  }
}
