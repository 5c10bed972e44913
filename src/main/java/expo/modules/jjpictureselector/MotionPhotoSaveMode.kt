/*
 * Two save outcomes chosen by MotionPhotoSaveCapability.resolve.
 */
package expo.modules.jjpictureselector

enum class MotionPhotoSaveMode {
  MOTION_PHOTO,
  VIDEO_FALLBACK
}
