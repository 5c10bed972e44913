/*
 * Builds fake Motion Photo bytes for the extractor and save tests: jpeg() wraps XMP text,
 * container() writes the two-item form and legacy() the MicroVideo offset form, each putting the
 * video after the JPEG end.
 */
package expo.modules.jjpictureselector

/** Made-up Motion Photos: a JPEG start, its XMP, a JPEG end, padding, then the video. */
object MotionPhotoBytes {
  val MP4 = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "mdat-video".toByteArray()

  fun jpeg(xmp: String = "", tail: ByteArray = ByteArray(0)) =
    byteArrayOf(-1, -40, -1, -31) + "http://ns.adobe.com/xap/1.0/\u0000<x:xmpmeta>$xmp</x:xmpmeta>".toByteArray() + byteArrayOf(-1, -39) + tail

  /**
   * length defaults to the real video size; other values make the XMP point away from the video
   * header.
   */
  fun container(padding: Int = 0, video: ByteArray = MP4, mime: String = "video/mp4", length: Int = video.size) = jpeg(
    "<Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\" Item:Padding=\"$padding\"/>" +
      "<Container:Item Item:Mime=\"$mime\" Item:Semantic=\"MotionPhoto\" Item:Length=\"$length\"/>",
    ByteArray(padding) + video
  )

  fun legacy(video: ByteArray = MP4) = jpeg("<rdf:Description GCamera:MicroVideo=\"1\" GCamera:MicroVideoOffset=\"${video.size}\"/>", video)
}
