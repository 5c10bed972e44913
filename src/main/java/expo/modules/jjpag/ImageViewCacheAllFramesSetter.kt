/*
 * Passes a Boolean unchanged to the image view's setCacheAllFramesInMemory.
 */
package expo.modules.jjpag

private object ImageViewCacheAllFramesSetter : (JjPagImageView, Boolean) -> Unit {
  override fun invoke(view: JjPagImageView, cacheAllFrames: Boolean) {
    view.setCacheAllFramesInMemory(cacheAllFrames)
  }
}
