// Stand-in for the device's media provider (MediaStore, authority "media"), which Robolectric lacks.
// The example host registers it and fills it from files; queries run as SQL on an in-memory table
// of MediaStore's file columns, each item's uri opens its file, and an insert lists a new empty file the app then writes.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import java.io.File

class MediaProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    // Items live in an in-memory database, so they last only as long as this provider object; the
    // device's media provider keeps its database on storage.
    db = SQLiteDatabase.create(null)
    db.execSQL(
      "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, mime_type TEXT," +
        " media_type INTEGER, width INTEGER, height INTEGER, duration INTEGER, _size INTEGER, orientation INTEGER," +
        " bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT, date_added INTEGER, date_modified INTEGER," +
        " datetaken INTEGER)"
    )
    return true
  }

  /** The media scanner's part: lists [file] (already on the device's storage) and returns its item uri. */
  fun scan(file: File, mimeType: String, width: Int, height: Int, durationMs: Long): Uri {
    val folder = file.absoluteFile.parentFile
    val external = android.os.Environment.getExternalStorageDirectory().absolutePath
    val values = ContentValues().apply {
      put(FileColumns.DATA, file.absolutePath)
      put(FileColumns.DISPLAY_NAME, file.name)
      put(FileColumns.MIME_TYPE, mimeType)
      put(FileColumns.MEDIA_TYPE, mediaTypeOf(mimeType))
      put(FileColumns.WIDTH, width)
      put(FileColumns.HEIGHT, height)
      put(FileColumns.DURATION, durationMs)
      put(FileColumns.SIZE, file.length())
      put(FileColumns.ORIENTATION, 0)
      // As MediaStore does: the bucket is the folder, its id the hash of the folder's lower-case path.
      put(FileColumns.BUCKET_ID, folder.absolutePath.lowercase().hashCode())
      put(FileColumns.BUCKET_DISPLAY_NAME, folder.name)
      put(FileColumns.RELATIVE_PATH, folder.absolutePath.removePrefix(external).trim('/') + "/")
      put(FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
      put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000)
      put(FileColumns.DATE_TAKEN, file.lastModified())
    }
    val id = db.insert("files", null, values)
    return ContentUris.withAppendedId(collectionUri(mimeType), id)
  }

  override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
    val args = queryArgs ?: Bundle.EMPTY
    val (where, whereArgs) = restrict(uri, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS))
    val sql = buildString {
      append("SELECT ").append(projection?.joinToString() ?: "*").append(" FROM files")
      if (where != null) append(" WHERE ").append(where)
      args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER)?.let { append(" ORDER BY ").append(it) }
      args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)?.let { append(" LIMIT ").append(it) }
    }
    return db.rawQuery(sql, whereArgs)
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
    query(uri, projection, Bundle().apply {
      putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
      putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs?.map { it }?.toTypedArray())
      putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
    }, null)

  override fun getType(uri: Uri): String? = row(uri, FileColumns.MIME_TYPE)

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val path = row(uri, FileColumns.DATA) ?: throw java.io.FileNotFoundException("No media item $uri")
    return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
  }

  /**
   * A new item: an empty file at RELATIVE_PATH/DISPLAY_NAME on the device's storage, listed; the app writes it through openFile.
   * As MediaStore does, a name the folder already holds gets " (1)", " (2)"… before its extension.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    val folder = File(android.os.Environment.getExternalStorageDirectory(), values?.getAsString(FileColumns.RELATIVE_PATH).orEmpty()).apply { mkdirs() }
    val name = values?.getAsString(FileColumns.DISPLAY_NAME) ?: return null
    val base = name.substringBeforeLast('.')
    val file = generateSequence(0) { it + 1 }.map { File(folder, if (it == 0) name else "$base ($it)${name.removePrefix(base)}") }
      .first { !it.exists() }.apply { writeBytes(ByteArray(0)) }
    return scan(file, values.getAsString(FileColumns.MIME_TYPE) ?: return null, 0, 0, 0)
  }

  /**
   * Updating always throws here, whereas the device's media provider updates the rows of its
   * items.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
    throw UnsupportedOperationException("update is not stood in for")

  /**
   * Deleting always throws here, whereas the device's media provider removes the item.
   */
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
    throw UnsupportedOperationException("delete is not stood in for")

  private fun row(uri: Uri, column: String): String? =
    query(uri, arrayOf(column), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

  /** external/images/media, external/video/media, external/audio/media or external/file, each with an optional id. */
  private fun restrict(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>?> {
    val clauses = mutableListOf<String>()
    val args = mutableListOf<String>()
    val segments = uri.pathSegments
    when (segments.getOrNull(1)) {
      "images" -> clauses += "media_type = ${FileColumns.MEDIA_TYPE_IMAGE}"
      "video" -> clauses += "media_type = ${FileColumns.MEDIA_TYPE_VIDEO}"
      "audio" -> clauses += "media_type = ${FileColumns.MEDIA_TYPE_AUDIO}"
    }
    segments.lastOrNull()?.toLongOrNull()?.let {
      clauses += "_id = ?"
      args += it.toString()
    }
    if (!selection.isNullOrBlank()) {
      clauses += "($selection)"
      args += selectionArgs.orEmpty()
    }
    return (if (clauses.isEmpty()) null else clauses.joinToString(" AND ")) to (if (args.isEmpty()) null else args.toTypedArray())
  }

  private fun mediaTypeOf(mimeType: String) = when {
    mimeType.startsWith("image/") -> FileColumns.MEDIA_TYPE_IMAGE
    mimeType.startsWith("video/") -> FileColumns.MEDIA_TYPE_VIDEO
    mimeType.startsWith("audio/") -> FileColumns.MEDIA_TYPE_AUDIO
    else -> FileColumns.MEDIA_TYPE_NONE
  }

  private fun collectionUri(mimeType: String): Uri = when (mediaTypeOf(mimeType)) {
    FileColumns.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    FileColumns.MEDIA_TYPE_AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    else -> MediaStore.Files.getContentUri("external")
  }
}
