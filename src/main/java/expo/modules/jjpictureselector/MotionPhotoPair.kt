package expo.modules.jjpictureselector

/**
 * 实况照片对应的照片 URI 与配对视频 URI。
 */
data class MotionPhotoPair(
    val photoUri: String,
    val pairedVideoUri: String,
    val videoInSeparateFile: Boolean = false
)
