/*
 * Splits a motion photo into a still cover and a playable video, writing both into the app cache
 * and returning their file URIs. A picker item is turned into a source URI, then either a
 * same-named video beside the image is copied, or a video appended to the end of a JPEG, HEIC,
 * HEIF or AVIF file is cut out. The appended video is found by reading up to the first 4 MiB as
 * text, parsing container attributes for the video length and padding, and checking for an MP4
 * `ftyp` box at the computed offset. Two process-wide maps remember outcomes per key: one holds
 * full pairs, including a stored null for "nothing found", and one holds yes/no answers. Each map
 * is updated under its own lock, but the lock is not held during file I/O, so concurrent calls for
 * the same key may both do the work.
 */
package expo.modules.jjpictureselector

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.luck.picture.lib.entity.LocalMedia
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.regex.Pattern

/**
 * A singleton, so both caches live as long as the class is loaded. No code here removes entries,
 * so an answer for a key is final once stored.
 */
internal object MotionPhotoExtractor {
  private const val TAG = "MotionPhotoExtractor"
  /**
   * Only this many leading bytes are searched for metadata. Shorter files are read whole, and
   * attributes that lie past the limit are never seen.
   */
  private const val MAX_XMP_SCAN_BYTES = 4 * 1024 * 1024

  /**
   * Matches one angle-bracket tag at a time, across line breaks. This keeps each container item's
   * attributes together, so a length is never paired with a mime type from another tag.
   */
  private val xmlTagPattern = Pattern.compile("<[^<>]+>", Pattern.DOTALL)
  /**
   * These attribute patterns accept single or double quotes and spaces around '=', and ignore
   * case. Length and padding capture digits only, so signed or non-numeric values do not match.
   */
  private val lengthAttrPattern = Pattern.compile("Item:Length\\s*=\\s*['\"](\\d+)['\"]", Pattern.CASE_INSENSITIVE)
  private val paddingAttrPattern = Pattern.compile("Item:Padding\\s*=\\s*['\"](\\d+)['\"]", Pattern.CASE_INSENSITIVE)
  private val mimeAttrPattern = Pattern.compile("Item:Mime\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE)
  /**
   * This is the fallback attribute, read only when no container item yields a video length.
   */
  private val microVideoOffsetPattern = Pattern.compile("(?:Camera|GCamera):MicroVideoOffset\\s*=\\s*['\"](\\d+)['\"]", Pattern.CASE_INSENSITIVE)

  private const val COPY_BUFFER_SIZE = 64 * 1024
  /**
   * Maps a cache key to its extracted pair. A stored null means extraction already ran and found
   * nothing, which callers tell apart from "never tried" through containsKey.
   */
  private val cache = mutableMapOf<String, MotionPhotoPair?>()
  /**
   * Holds yes/no answers from hasMotionPhoto and from extract. A true here does not mean any files
   * were written.
   */
  private val motionPhotoCheckCache = mutableMapOf<String, Boolean>()

  fun sourceUriFor(media: LocalMedia): String {
    val sourcePath = media.realPath?.takeIf { it.isNotBlank() }
      ?: media.availablePath.orEmpty().takeIf { it.isNotBlank() }
      ?: media.path.orEmpty()
    return if (sourcePath.startsWith("/")) "file://$sourcePath" else sourcePath
  }

  fun extract(context: Context, media: LocalMedia): MotionPhotoPair? {
    Log.d(TAG, "extract(media): id=${media.id}, mimeType=${media.mimeType}, fileName=${media.fileName}, realPath=${media.realPath}, availablePath=${media.availablePath}, path=${media.path}, size=${media.size}, width=${media.width}, height=${media.height}, duration=${media.duration}")
    return extract(
      context = context,
      sourceUri = sourceUriFor(media),
      mimeType = media.mimeType,
      fileName = media.fileName,
      assetId = media.id.toString()
    )
  }

  fun hasMotionPhoto(context: Context, media: LocalMedia): Boolean {
    return hasMotionPhoto(
      context = context,
      sourceUri = sourceUriFor(media),
      mimeType = media.mimeType,
      fileName = media.fileName,
      assetId = media.id.toString()
    )
  }

  /**
   * Answers from the caches alone and never touches storage; null means no answer is cached yet.
   * The pair cache is consulted first, so a finished extraction outranks an earlier check result.
   */
  fun cachedHasMotionPhoto(media: LocalMedia): Boolean? {
    val cacheKey = cacheKeyFor(
      assetId = media.id.toString(),
      sourceUri = sourceUriFor(media),
      mimeType = media.mimeType,
      fileName = media.fileName
    )
    synchronized(cache) {
      if (cache.containsKey(cacheKey)) {
        return cache[cacheKey] != null
      }
    }
    synchronized(motionPhotoCheckCache) {
      if (motionPhotoCheckCache.containsKey(cacheKey)) {
        return motionPhotoCheckCache[cacheKey] == true
      }
    }
    return null
  }

  /**
   * The work runs in a fixed order: pair cache, then a negative check result, then the format
   * filter, then the sibling video, then the embedded video. Each exit goes through cachePair, so
   * the key is never tried again, whatever the outcome.
   */
  fun extract(context: Context, sourceUri: String, mimeType: String?, fileName: String?, assetId: String): MotionPhotoPair? {
    Log.d(TAG, "extract enter: assetId=$assetId, mimeType=$mimeType, fileName=$fileName, sourceUri=$sourceUri")
    val cacheKey = cacheKeyFor(assetId, sourceUri, mimeType, fileName)
    synchronized(cache) {
      if (cache.containsKey(cacheKey)) {
        val cached = cache[cacheKey]
        Log.d(TAG, "extract cache hit: assetId=$assetId, hit=${cached != null}")
        return cached
      }
    }
    synchronized(motionPhotoCheckCache) {
      // Only a cached false is trusted here. A cached true came from a check that wrote no files,
      // so extraction must still run.
      if (motionPhotoCheckCache[cacheKey] == false) {
        Log.d(TAG, "extract skipped via check cache=false: assetId=$assetId")
        return cachePair(cacheKey, null)
      }
    }
    if (!isSupportedImage(mimeType, fileName, sourceUri)) {
      Log.d(TAG, "extract unsupported image: mimeType=$mimeType, fileName=$fileName")
      return cachePair(cacheKey, null)
    }
    // A separate sibling video wins over an embedded one, so an image that has both yields the
    // separate-file pair.
    tryExtractSiblingMotionPhoto(context, sourceUri, mimeType, fileName, assetId)?.let { pair ->
      Log.d(TAG, "extract via sibling-mp4-cache: assetId=$assetId, photo=${pair.photoUri}, video=${pair.pairedVideoUri}")
      return cachePair(cacheKey, pair)
    }

    // A source that cannot be opened is cached as null, just like a file without motion data.
    val source = resolveSourceFile(context, sourceUri, fileName) ?: return cachePair(cacheKey, null)
    var result: MotionPhotoPair? = null
    try {
      // Returning from inside the try still runs the finally block, so a temporary copy of a
      // content URI is deleted even on this path.
      val segment = findMotionPhotoSegment(source.file) ?: return cachePair(cacheKey, null)
      // This is the same directory the sibling path writes to. It is created on demand.
      val cacheDir = File(context.cacheDir, "jj_motion_photos").apply {
        if (!exists()) mkdirs()
      }
      // The timestamp keeps repeated extractions of one asset in distinct files. The sanitizer
      // turns every character outside [A-Za-z0-9._-] into '_', so "a b:1" becomes "a_b_1".
      val safeBase = sanitizeFileToken("${assetId}_${System.currentTimeMillis()}")
      val imageFile = File(cacheDir, "${safeBase}_cover.${imageExtension(mimeType, fileName, sourceUri)}")
      val videoFile = File(cacheDir, "${safeBase}_motion.${videoExtension(segment.videoMime)}")
      // The cover is bytes [0, coverLength) and the video is bytes [videoStart, fileLength), so
      // the padding between them is dropped. Example: a 5,000,000-byte file with a 1,200,000-byte
      // video and padding 8 gives videoStart 3,800,000 and a 3,799,992-byte cover.
      copyRange(source.file, 0L, segment.coverLength, imageFile)
      copyRange(source.file, segment.videoStart, segment.fileLength - segment.videoStart, videoFile)
      // A pair is returned only when both copies are non-empty; otherwise result stays null, and
      // null is cached.
      if (imageFile.exists() && imageFile.length() > 0L && videoFile.exists() && videoFile.length() > 0L) {
        Log.d(TAG, "Motion Photo extracted: cover=${imageFile.absolutePath}, video=${videoFile.absolutePath}")
        result = MotionPhotoPair(
          photoUri = Uri.fromFile(imageFile).toString(),
          pairedVideoUri = Uri.fromFile(videoFile).toString()
        )
      }
    } catch (e: Exception) {
      // Any exception leaves result null, so a failure is cached like a negative answer and is not
      // retried for this key.
      Log.w(TAG, "Failed to extract Motion Photo: ${e.message}", e)
    } finally {
      if (source.shouldDelete) {
        source.file.delete()
      }
    }
    return cachePair(cacheKey, result)
  }

  /**
   * Follows the same order as extract, but more cheaply. The sibling test copies nothing, and the
   * embedded test parses without writing files. It writes only the yes/no cache, never the pair
   * cache.
   */
  private fun hasMotionPhoto(context: Context, sourceUri: String, mimeType: String?, fileName: String?, assetId: String): Boolean {
    val cacheKey = cacheKeyFor(assetId, sourceUri, mimeType, fileName)
    synchronized(cache) {
      if (cache.containsKey(cacheKey)) {
        return cache[cacheKey] != null
      }
    }
    synchronized(motionPhotoCheckCache) {
      if (motionPhotoCheckCache.containsKey(cacheKey)) {
        return motionPhotoCheckCache[cacheKey] == true
      }
    }
    if (!isSupportedImage(mimeType, fileName, sourceUri)) {
      Log.d(TAG, "hasMotionPhoto unsupported image: assetId=$assetId, mimeType=$mimeType, fileName=$fileName")
      return cacheMotionPhotoCheck(cacheKey, false)
    }
    // This only confirms that a valid sibling exists. extract can still end up with null for this
    // key if copying the sibling fails.
    if (tryResolveSiblingMotionPhoto(sourceUri) != null) {
      Log.d(TAG, "hasMotionPhoto via sibling-mp4: assetId=$assetId, fileName=$fileName")
      return cacheMotionPhotoCheck(cacheKey, true)
    }
    val source = resolveSourceFile(context, sourceUri, fileName)
    if (source == null) {
      Log.d(TAG, "hasMotionPhoto resolveSourceFile null: assetId=$assetId, sourceUri=$sourceUri")
      return cacheMotionPhotoCheck(cacheKey, false)
    }
    // The try is an expression, so each branch returns the cached answer, and the finally block
    // removes any temporary copy either way.
    return try {
      val result = findMotionPhotoSegment(source.file) != null
      Log.d(TAG, "hasMotionPhoto result: assetId=$assetId, fileName=$fileName, hasMotion=$result")
      cacheMotionPhotoCheck(cacheKey, result)
    } catch (e: Exception) {
      Log.w(TAG, "Failed to check Motion Photo: ${e.message}", e)
      cacheMotionPhotoCheck(cacheKey, false)
    } finally {
      if (source.shouldDelete) {
        source.file.delete()
      }
    }
  }

  /**
   * Null mime type or file name shows up as the text "null". The same asset reached through a
   * different URI gets a separate entry.
   */
  private fun cacheKeyFor(assetId: String, sourceUri: String, mimeType: String?, fileName: String?): String {
    return "$assetId|$sourceUri|$mimeType|$fileName"
  }

  /**
   * Keeps the two maps in step: the yes/no cache is set to true exactly when a non-null pair is
   * stored.
   */
  private fun cachePair(cacheKey: String, pair: MotionPhotoPair?): MotionPhotoPair? {
    synchronized(cache) {
      cache[cacheKey] = pair
    }
    synchronized(motionPhotoCheckCache) {
      motionPhotoCheckCache[cacheKey] = pair != null
    }
    return pair
  }

  private fun cacheMotionPhotoCheck(cacheKey: String, hasMotionPhoto: Boolean): Boolean {
    synchronized(motionPhotoCheckCache) {
      motionPhotoCheckCache[cacheKey] = hasMotionPhoto
    }
    return hasMotionPhoto
  }

  /**
   * The mime type is checked first, then the extension from the file name, or from the URI when
   * the name is null. Example: mime null with name "IMG.HEIC" gives "heic", which is accepted; a
   * PNG is rejected either way.
   */
  private fun isSupportedImage(mimeType: String?, fileName: String?, sourceUri: String): Boolean {
    val mime = mimeType?.lowercase().orEmpty()
    if (mime in setOf("image/jpeg", "image/heic", "image/heif", "image/avif")) return true
    val ext = extensionFrom(fileName ?: sourceUri)
    return ext in setOf("jpg", "jpeg", "heic", "heif", "avif")
  }

  /**
   * A direct file that exists is used in place and marked not to delete. A content URI is copied
   * to a uniquely named temp file that the caller must delete. Any other scheme, or a file URI
   * whose file is missing, yields null.
   */
  private fun resolveSourceFile(context: Context, sourceUri: String, fileName: String?): ResolvedSourceFile? {
    val directFile = when {
      sourceUri.startsWith("file://") -> Uri.parse(sourceUri).path?.let(::File)
      sourceUri.startsWith("/") -> File(sourceUri)
      else -> null
    }
    if (directFile != null && directFile.exists()) {
      return ResolvedSourceFile(directFile, shouldDelete = false)
    }

    if (!sourceUri.startsWith("content://")) return null

    // The extension only names the temp file, falling back to "jpg".
    val ext = extensionFrom(fileName ?: sourceUri).ifBlank { "jpg" }
    val temp = File(context.cacheDir, "motion_photo_source_${UUID.randomUUID()}.$ext")
    return try {
      // openInputStream may return null. Then nothing is written, and the length check below
      // returns null.
      context.contentResolver.openInputStream(Uri.parse(sourceUri))?.use { input ->
        temp.outputStream().use { output -> input.copyTo(output) }
      }
      if (temp.exists() && temp.length() > 0L) {
        ResolvedSourceFile(temp, shouldDelete = true)
      } else {
        temp.delete()
        null
      }
    } catch (e: Exception) {
      temp.delete()
      Log.w(TAG, "Failed to copy content uri: ${e.message}", e)
      null
    }
  }

  /**
   * The scan goes through four gates: a broad text marker, then parsed metadata, then a video
   * length strictly between 0 and the file length, then an MP4 header. The video is taken to be
   * the last videoLength bytes, and the cover ends primaryPadding bytes before the video starts.
   */
  private fun findMotionPhotoSegment(file: File): MotionPhotoSegment? {
    val fileLength = file.length()
    if (fileLength <= 0L) {
      Log.d(TAG, "findMotionPhotoSegment: empty file ${file.absolutePath}")
      return null
    }
    val xmp = readXmpSearchText(file, fileLength)
    if (!hasMotionPhotoMarker(xmp)) {
      return null
    }
    val metadata = parseMotionPhotoMetadata(xmp) ?: run {
      Log.d(TAG, "findMotionPhotoSegment: no motion metadata, file=${file.absolutePath}, fileLength=$fileLength")
      return null
    }
    // A length equal to or above the file size would leave no room for a cover.
    if (metadata.videoLength <= 0L || metadata.videoLength >= fileLength) {
      Log.d(TAG, "findMotionPhotoSegment: invalid videoLength=${metadata.videoLength}, fileLength=$fileLength, file=${file.absolutePath}")
      return null
    }
    val videoStart = fileLength - metadata.videoLength
    val padding = metadata.primaryPadding
    // coerceAtLeast turns a negative result into 0 when the padding exceeds videoStart, and the
    // check below then rejects it.
    val coverLength = (videoStart - padding).coerceAtLeast(0L)
    val hasVideoHeader = hasVideoHeaderAt(file, videoStart)
    if (videoStart <= 0L || coverLength <= 0L || !hasVideoHeader) {
      Log.d(TAG, "findMotionPhotoSegment: segment rejected, file=${file.absolutePath}, fileLength=$fileLength, videoStart=$videoStart, coverLength=$coverLength, primaryPadding=$padding, hasVideoHeader=$hasVideoHeader")
      return null
    }
    Log.d(TAG, "findMotionPhotoSegment: matched, file=${file.absolutePath}, videoStart=$videoStart, coverLength=$coverLength, videoMime=${metadata.videoMime}")
    return MotionPhotoSegment(
      fileLength = fileLength,
      videoStart = videoStart,
      coverLength = coverLength,
      videoMime = metadata.videoMime
    )
  }

  /**
   * Loops because a single read may return fewer bytes than asked. UTF-8 decoding replaces
   * malformed image bytes but leaves ASCII attribute text intact.
   */
  private fun readXmpSearchText(file: File, fileLength: Long): String {
    // The toInt conversion cannot overflow, because the value is capped at 4 MiB.
    val bytesToRead = minOf(fileLength, MAX_XMP_SCAN_BYTES.toLong()).toInt()
    val data = ByteArray(bytesToRead)
    FileInputStream(file).use { input ->
      var read = 0
      while (read < data.size) {
        val count = input.read(data, read, data.size - read)
        if (count <= 0) break
        read += count
      }
      return String(data, 0, read, StandardCharsets.UTF_8)
    }
  }

  /**
   * Any one of these substrings lets parsing go on. The real decision comes from the metadata and
   * the header check.
   */
  private fun hasMotionPhotoMarker(xmp: String): Boolean {
    return xmp.contains("MicroVideo") ||
      xmp.contains("MotionPhoto", ignoreCase = true) ||
      xmp.contains("Container:Item") ||
      xmp.contains("GCamera") ||
      xmp.contains("Camera:") ||
      xmp.contains("video/", ignoreCase = true) ||
      xmp.contains("Item:Length") ||
      xmp.contains("Item:Mime")
  }

  /**
   * Container items are tried first. In the fallback, the offset attribute is treated as the video
   * length counted back from the end of the file, with no padding and an assumed mp4 type.
   */
  private fun parseMotionPhotoMetadata(xmp: String): MotionPhotoMetadata? {
    parseContainerMetadata(xmp)?.let { return it }
    val oldLength = readLongFrom(microVideoOffsetPattern, xmp)
    Log.d(TAG, "parseMotionPhotoMetadata: containerMiss → legacyMicroVideoOffset=$oldLength")
    if (oldLength != null && oldLength > 0L) {
      return MotionPhotoMetadata(videoLength = oldLength, primaryPadding = 0L, videoMime = "video/mp4")
    }
    return null
  }

  /**
   * Walks the tags in document order. Padding from a tag containing "primary" applies only to
   * video items that come after it, and the first video item with a positive length wins. Example:
   * a Primary item with padding 8, followed by an item with mime "video/mp4" and length 1200000,
   * returns length 1200000, padding 8 and mime video/mp4.
   */
  private fun parseContainerMetadata(xmp: String): MotionPhotoMetadata? {
    val matcher = xmlTagPattern.matcher(xmp)
    var primaryPadding = 0L
    var tagCount = 0
    while (matcher.find()) {
      val tag = matcher.group()
      val lower = tag.lowercase()
      val mime = readStringFrom(mimeAttrPattern, tag)?.lowercase()
      val length = readLongFrom(lengthAttrPattern, tag)
      val padding = readLongFrom(paddingAttrPattern, tag)
      if (mime != null || length != null || padding != null || lower.contains("motionphoto") || lower.contains("primary")) {
        Log.d(TAG, "parseContainerMetadata tag#$tagCount: mime=$mime, length=$length, padding=$padding, raw=${tag.take(240)}")
      }
      tagCount++
      if (lower.contains("primary") && padding != null) {
        primaryPadding = padding
      }
      // A wrapper tag that merely mentions "MotionPhoto" qualifies here, but it is picked only if
      // the same tag also carries a length.
      val isVideoItem =
        lower.contains("motionphoto") ||
          lower.contains("motion_photo") ||
          mime?.startsWith("video/") == true
      if (isVideoItem && length != null && length > 0L) {
        Log.d(TAG, "parseContainerMetadata picked motion item: length=$length, primaryPadding=$primaryPadding, mime=$mime")
        return MotionPhotoMetadata(
          videoLength = length,
          primaryPadding = primaryPadding,
          videoMime = mime
        )
      }
    }
    Log.d(TAG, "parseContainerMetadata: scanned $tagCount tags, no motion video item matched")
    return null
  }

  /**
   * Uses the first match only. Digit strings too large for a Long give null through toLongOrNull.
   */
  private fun readLongFrom(pattern: Pattern, text: String): Long? {
    val matcher = pattern.matcher(text)
    if (!matcher.find()) return null
    return matcher.group(1)?.toLongOrNull()
  }

  private fun readStringFrom(pattern: Pattern, text: String): String? {
    val matcher = pattern.matcher(text)
    if (!matcher.find()) return null
    return matcher.group(1)
  }

  /**
   * ISO-8859-1 maps each byte to one character, so string indexes equal byte offsets. An MP4 file
   * opens with a 4-byte box size followed by "ftyp", which puts the match at offset 4. At least 8
   * bytes must be present.
   */
  private fun hasVideoHeaderAt(file: File, start: Long): Boolean {
    if (start < 0L || start >= file.length()) return false
    val header = ByteArray(minOf(128L, file.length() - start).toInt())
    if (header.size < 8) return false
    FileInputStream(file).use { input ->
      skipFully(input, start)
      // A single read is enough here, because the check needs only 8 bytes.
      val read = input.read(header)
      if (read < 8) return false
      val text = String(header, 0, read, StandardCharsets.ISO_8859_1)
      val ftyp = text.indexOf("ftyp")
      return ftyp in 4..32
    }
  }

  /**
   * Skips to start, then copies up to length bytes. It stops early at end of file, so the target
   * can be shorter than requested.
   */
  private fun copyRange(source: File, start: Long, length: Long, target: File) {
    val buffer = ByteArray(COPY_BUFFER_SIZE)
    var remaining = length
    FileInputStream(source).use { input ->
      skipFully(input, start)
      target.outputStream().use { output ->
        while (remaining > 0L) {
          val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
          if (read <= 0) break
          output.write(buffer, 0, read)
          remaining -= read
        }
      }
    }
  }

  /**
   * skip may return 0 without reaching the end. Reading one byte tells a stall apart from end of
   * file, and at end of file the method stops without error.
   */
  private fun skipFully(input: InputStream, bytes: Long) {
    var remaining = bytes
    while (remaining > 0L) {
      val skipped = input.skip(remaining)
      if (skipped > 0L) {
        remaining -= skipped
      } else if (input.read() == -1) {
        break
      } else {
        remaining -= 1L
      }
    }
  }

  /**
   * HEIC, HEIF and AVIF follow the mime type. Everything else uses the name's extension if it is a
   * known image type, with "jpeg" shortened to "jpg", and unknown types default to "jpg".
   */
  private fun imageExtension(mimeType: String?, fileName: String?, sourceUri: String): String {
    return when (mimeType?.lowercase()) {
      "image/heic" -> "heic"
      "image/heif" -> "heif"
      "image/avif" -> "avif"
      else -> {
        val ext = extensionFrom(fileName ?: sourceUri)
        if (ext in setOf("jpg", "jpeg", "heic", "heif", "avif")) {
          if (ext == "jpeg") "jpg" else ext
        } else {
          "jpg"
        }
      }
    }
  }

  /**
   * Only QuickTime maps to mov. Any other or null type becomes mp4.
   */
  private fun videoExtension(mimeType: String?): String {
    return if (mimeType?.lowercase() == "video/quicktime") "mov" else "mp4"
  }

  private fun extensionFrom(value: String): String {
    return value.substringBefore('?').substringAfterLast('/', value).substringAfterLast('.', "").lowercase()
  }

  private fun sanitizeFileToken(value: String): String {
    return value.replace(Regex("[^A-Za-z0-9._-]"), "_")
  }

  /**
   * Confirms the pair without copying, and the returned URIs point at the original files.
   */
  private fun tryResolveSiblingMotionPhoto(sourceUri: String): MotionPhotoPair? {
    if (!sourceUri.startsWith("file://")) return null
    val sourceFile = Uri.parse(sourceUri).path?.let(::File) ?: return null
    if (!sourceFile.exists() || sourceFile.length() <= 0L) return null
    val sibling = findSiblingVideoFile(sourceFile) ?: return null
    return MotionPhotoPair(
      photoUri = Uri.fromFile(sourceFile).toString(),
      pairedVideoUri = Uri.fromFile(sibling).toString()
    )
  }

  /**
   * Copies the image and then the video into the cache, naming the video after the sibling's
   * extension. On any failure both copies are deleted and null is returned, which lets extract
   * fall through to embedded parsing.
   */
  private fun tryExtractSiblingMotionPhoto(context: Context, sourceUri: String, mimeType: String?, fileName: String?, assetId: String): MotionPhotoPair? {
    if (!sourceUri.startsWith("file://")) return null
    val sourceFile = Uri.parse(sourceUri).path?.let(::File) ?: return null
    if (!sourceFile.exists() || sourceFile.length() <= 0L) return null
    val sibling = findSiblingVideoFile(sourceFile) ?: return null
    val cacheDir = File(context.cacheDir, "jj_motion_photos").apply {
      if (!exists()) mkdirs()
    }
    val safeBase = sanitizeFileToken("${assetId}_${System.currentTimeMillis()}")
    val imageFile = File(cacheDir, "${safeBase}_cover.${imageExtension(mimeType, fileName, sourceUri)}")
    val videoFile = File(cacheDir, "${safeBase}_motion.${extensionFrom(sibling.name).ifBlank { "mp4" }}")
    try {
      copyMediaFileToCache(context, sourceFile, imageFile, isVideo = false)
      copyMediaFileToCache(context, sibling, videoFile, isVideo = true)
      Log.d(TAG, "Sibling Motion Photo copied to cache: photo=${imageFile.absolutePath}(${imageFile.length()}B), video=${videoFile.absolutePath}(${videoFile.length()}")
      return MotionPhotoPair(
        photoUri = Uri.fromFile(imageFile).toString(),
        pairedVideoUri = Uri.fromFile(videoFile).toString(),
        videoInSeparateFile = true
      )
    } catch (e: Exception) {
      imageFile.delete()
      videoFile.delete()
      Log.w(TAG, "Failed to copy sibling Motion Photo, ignore unreadable live pair: photo=${sourceFile.absolutePath}, video=${sibling.absolutePath}, error=${e.message}", e)
      return null
    }
  }

  private fun findSiblingVideo(file: File): String? {
    val sibling = findSiblingVideoFile(file) ?: return null
    return "${sibling.absolutePath}(${sibling.length()}"
  }

  /**
   * Looks in the image's own directory for the same base name with each listed extension, in
   * order. A candidate must be non-empty, must not be the image itself, and must start with an MP4
   * header. Example: "/DCIM/IMG_1.jpg" matches "/DCIM/IMG_1.mp4".
   */
  private fun findSiblingVideoFile(file: File): File? {
    val parent = file.parentFile ?: return null
    val baseName = file.nameWithoutExtension
    val exts = listOf(".mp4", ".MP4", ".mov", ".MOV")
    for (ext in exts) {
      val candidate = File(parent, "$baseName$ext")
      if (candidate.exists() && candidate.length() > 0L && !isSameFile(file, candidate)) {
        if (hasVideoHeaderAt(candidate, 0L)) {
          return candidate
        }
      }
    }
    return null
  }

  /**
   * Tries a plain file read first, and the explicit return ends the method on success. Any
   * failure, including failed validation, deletes the target and falls back to a MediaStore
   * stream. If no stream is found, the error thrown carries the direct-read failure as its cause.
   */
  private fun copyMediaFileToCache(context: Context, source: File, target: File, isVideo: Boolean) {
    target.parentFile?.mkdirs()
    val directError = try {
      source.inputStream().use { input ->
        copyInputToFile(input, target)
      }
      validateCopiedMediaFile(target, isVideo)
      return
    } catch (e: Exception) {
      e
    }
    target.delete()
    Log.d(TAG, "Direct sibling media read failed, fallback to MediaStore: file=${source.absolutePath}, isVideo=$isVideo, error=${directError.message}")

    val input = openMediaStoreInputStream(context, source, isVideo)
      ?: throw IOException("MediaStore stream unavailable for ${source.absolutePath}", directError)
    input.use { copyInputToFile(it, target) }
    validateCopiedMediaFile(target, isVideo)
  }

  /**
   * Overwrites target and copies until read reports no more data.
   */
  private fun copyInputToFile(input: InputStream, target: File) {
    target.outputStream().use { output ->
      val buffer = ByteArray(COPY_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        output.write(buffer, 0, read)
      }
    }
  }

  /**
   * Deletes the bad copy before throwing, so callers never see a partial file. The hex head is
   * only for the error message.
   */
  private fun validateCopiedMediaFile(file: File, isVideo: Boolean) {
    if (!file.exists() || file.length() <= 0L) {
      file.delete()
      throw IOException("Copied sibling media is empty: ${file.absolutePath}")
    }
    if (isVideo && !hasVideoHeaderAt(file, 0L)) {
      val head = readBytesHex(file, 0L, 16)
      file.delete()
      throw IOException("Copied sibling media is not a valid video: ${file.absolutePath}, head16=$head")
    }
  }

  /**
   * Queries by display name, newest first. A row is skipped when its size differs, or when its
   * relative path (API 29+) or absolute DATA path (older APIs) does not match; the first row that
   * survives is opened. A missing column disables its check. The caller owns the returned stream,
   * and query errors give null.
   */
  private fun openMediaStoreInputStream(context: Context, file: File, isVideo: Boolean): InputStream? {
    val collection = if (isVideo) {
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    } else {
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    // RELATIVE_PATH exists only from API 29; older releases expose the deprecated DATA column
    // instead.
    val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.RELATIVE_PATH)
    } else {
      @Suppress("DEPRECATION")
      arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA)
    }
    val expectedSize = file.length().takeIf { it > 0L }
    val relativePath = relativePathFor(file)
    return try {
      context.contentResolver.query(
        collection,
        projection,
        "${MediaStore.MediaColumns.DISPLAY_NAME}=?",
        arrayOf(file.name),
        "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
      )?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
        val sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
        val relCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
        } else {
          -1
        }
        val dataCol = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          @Suppress("DEPRECATION")
          cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
        } else {
          -1
        }
        while (cursor.moveToNext()) {
          // expectedSize is null only when the file reports length 0, and then the size is not
          // compared.
          val sizeMatched = expectedSize == null || sizeCol < 0 || cursor.getLong(sizeCol) == expectedSize
          if (!sizeMatched) continue
          val relMatched = relativePath == null || relCol < 0 || relativePathsMatch(relativePath, cursor.getString(relCol).orEmpty())
          if (!relMatched) continue
          if (dataCol >= 0 && cursor.getString(dataCol) != file.absolutePath) continue
          val id = cursor.getLong(idCol)
          val uri = ContentUris.withAppendedId(collection, id)
          return context.contentResolver.openInputStream(uri)
        }
        null
      }
    } catch (e: Exception) {
      Log.w(TAG, "MediaStore stream open failed: file=${file.absolutePath}, error=${e.message}", e)
      null
    }
  }

  /**
   * Returns the directory relative to external storage with a trailing slash, e.g.
   * "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" gives "DCIM/Camera/". It returns null for files
   * outside that root or directly in it.
   */
  private fun relativePathFor(file: File): String? {
    val root = Environment.getExternalStorageDirectory().absolutePath.trimEnd('/')
    val filePath = file.absolutePath
    if (!filePath.startsWith("$root/")) return null
    val dir = filePath.removePrefix("$root/").substringBeforeLast('/', "")
    if (dir.isBlank()) return null
    return "$dir/"
  }

  /**
   * Ignores case and slashes at either end, and accepts a suffix match at a '/' boundary in either
   * direction. Example: "DCIM/Camera/" matches "dcim/camera".
   */
  private fun relativePathsMatch(expected: String, actual: String): Boolean {
    val normalizedExpected = expected.trim('/').lowercase()
    val normalizedActual = actual.trim('/').lowercase()
    return normalizedActual == normalizedExpected ||
      normalizedActual.endsWith("/$normalizedExpected") ||
      normalizedExpected.endsWith("/$normalizedActual")
  }

  /**
   * Compares canonical paths, falling back to absolute paths when canonicalization throws.
   */
  private fun isSameFile(first: File, second: File): Boolean {
    val firstPath = runCatching { first.canonicalPath }.getOrElse { first.absolutePath }
    val secondPath = runCatching { second.canonicalPath }.getOrElse { second.absolutePath }
    return firstPath == secondPath
  }

  /**
   * Formats up to length bytes from offset as lowercase two-digit hex. It returns an empty string
   * for out-of-range arguments, and a marker text on read errors.
   */
  private fun readBytesHex(file: File, offset: Long, length: Int): String {
    if (length <= 0 || offset < 0L || offset >= file.length()) return ""
    val size = minOf(length.toLong(), file.length() - offset).toInt()
    val data = ByteArray(size)
    return try {
      FileInputStream(file).use { input ->
        skipFully(input, offset)
        var read = 0
        while (read < data.size) {
          val count = input.read(data, read, data.size - read)
          if (count <= 0) break
          read += count
        }
      }
      data.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
      "<read-error:${e.message}>"
    }
  }

  private fun scanFtypOffsets(file: File, fileLength: Long): List<Long> {
    if (fileLength < 8L) return emptyList()
    val pattern = byteArrayOf('f'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(), 'p'.code.toByte())
    val matches = mutableListOf<Long>()
    val buffer = ByteArray(COPY_BUFFER_SIZE)
    var carry = ByteArray(0)
    var position = 0L
    try {
      FileInputStream(file).use { input ->
        while (true) {
          val read = input.read(buffer)
          if (read <= 0) break
          val chunk = buffer.copyOf(read)
          val combined = carry + chunk
          var i = 0
          while (i <= combined.size - 4) {
            if (
              combined[i] == pattern[0] &&
              combined[i + 1] == pattern[1] &&
              combined[i + 2] == pattern[2] &&
              combined[i + 3] == pattern[3]
            ) {
              val absolute = position - carry.size + i
              if (absolute >= 0L) {
                matches.add(absolute)
                if (matches.size >= 4) return@use
              }
              i += 4
            } else {
              i++
            }
          }
          position += read
          carry = combined.copyOfRange(maxOf(0, combined.size - 3), combined.size)
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "scanFtypOffsets failed: ${e.message}", e)
    }
    return matches
  }

  /**
   * videoLength is counted back from the end of the file, and primaryPadding is the gap between
   * the end of the cover and the video. The mime type may be null.
   */
  private data class MotionPhotoMetadata(
    val videoLength: Long,
    val primaryPadding: Long,
    val videoMime: String?
  )

  /**
   * Byte offsets and lengths inside the source file, used directly by copyRange.
   */
  private data class MotionPhotoSegment(
    val fileLength: Long,
    val videoStart: Long,
    val coverLength: Long,
    val videoMime: String?
  )

  /**
   * shouldDelete is true only for temp copies of content URIs; both callers delete those in a
   * finally block.
   */
  private data class ResolvedSourceFile(
    val file: File,
    val shouldDelete: Boolean
  )

  private fun logLongString(tag: String, value: String) {
    if (value.isEmpty()) {
      Log.d(tag, "<empty>")
      return
    }
    val chunkSize = 3500
    var index = 0
    var part = 0
    while (index < value.length) {
      val end = minOf(index + chunkSize, value.length)
      Log.d(tag, "part#$part: ${value.substring(index, end)}")
      part++
      index = end
    }
  }
}
