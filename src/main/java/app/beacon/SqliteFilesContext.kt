/*
 * Context wrapper whose path lookup and both open overloads resolve names the same way, so code
 * handed this context opens or creates databases only there.
 */
package app.beacon

import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase

import java.io.File

/**
 * Wraps a context to redirect all database paths to its own
 * dedicated directory: <filesDir>/SQLite/<name>
 */
class SqliteFilesContext(base: Context) : ContextWrapper(base) {
    override fun getDatabasePath(name: String): File {
        val dir = File(filesDir, "SQLite")
        // The directory is created on demand at each lookup, and the mkdirs result is not checked.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, name)
    }

    override fun openOrCreateDatabase(
        name: String,
        mode: Int,
        factory: SQLiteDatabase.CursorFactory?
    ): SQLiteDatabase {
        // The mode and cursor factory arguments are not passed on.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null)
    }

    override fun openOrCreateDatabase(
        name: String,
        mode: Int,
        factory: SQLiteDatabase.CursorFactory?,
        errorHandler: DatabaseErrorHandler?
    ): SQLiteDatabase {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null)
    }
}
