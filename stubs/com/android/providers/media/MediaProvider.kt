// Stand-in for the device's media provider (MediaStore), which Robolectric lacks: images and videos
// on SQLite under content://media/external/{images,video}/media, each item's bytes in a file of its
// own. The example and the tests register it under the authority "media".
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.Locale

class MediaProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    for (table in listOf("images", "video")) {
      db.execSQL(
        "CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
          "relative_path TEXT, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, width INTEGER, " +
          "height INTEGER, datetaken INTEGER, date_modified INTEGER, bucket_id INTEGER, " +
          "bucket_display_name TEXT, _data TEXT)"
      )
    }
    return true
  }

  // .../images/media or .../video/media, with the item's id appended for one row.
  private fun table(uri: Uri) = uri.pathSegments[1]

  private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
    if (uri.pathSegments.size < 4) return selection to args
    val id = arrayOf(uri.lastPathSegment!!)
    return if (selection == null) "_id = ?" to id else "_id = ? AND ($selection)" to id + args.orEmpty()
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
    val (where, whereArgs) = where(uri, selection, args)
    return db.query(table(uri), projection, where, whereArgs, null, null, sortOrder)
  }

  // Like the device, fills the bucket from the folder and the dates from the clock.
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values ?: ContentValues())
    row.getAsString("relative_path")?.trimEnd('/')?.let { folder ->
      row.put("bucket_display_name", folder.substringAfterLast('/'))
      row.put("bucket_id", folder.lowercase(Locale.ROOT).hashCode())
    }
    val now = System.currentTimeMillis()
    if (!row.containsKey("datetaken")) row.put("datetaken", now)
    if (!row.containsKey("date_modified")) row.put("date_modified", now / 1000)
    val id = db.insertOrThrow(table(uri), null, row)
    val file = File(context!!.filesDir, "media/${table(uri)}/$id")
    file.parentFile!!.mkdirs()
    db.update(table(uri), ContentValues().apply { put("_data", file.path) }, "_id = ?", arrayOf(id.toString()))
    return ContentUris.withAppendedId(uri, id)
  }

  // Publishing an image (is_pending 0) reads its width and height from the written file.
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
    val (where, whereArgs) = where(uri, selection, args)
    val count = db.update(table(uri), values, where, whereArgs)
    if (table(uri) == "images" && values?.getAsInteger("is_pending") == 0) {
      db.query("images", arrayOf("_id", "_data"), where, whereArgs, null, null, null).use { rows ->
        while (rows.moveToNext()) {
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(rows.getString(1), bounds)
          val size = ContentValues().apply {
            put("width", bounds.outWidth)
            put("height", bounds.outHeight)
          }
          db.update("images", size, "_id = ?", arrayOf(rows.getString(0)))
        }
      }
    }
    return count
  }

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
    val (where, whereArgs) = where(uri, selection, args)
    return db.delete(table(uri), where, whereArgs)
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = openFileHelper(uri, mode)

  override fun getType(uri: Uri): String? = null
}
