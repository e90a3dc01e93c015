/*
 * Exposes on-device photos to JavaScript as four async calls: a paged image listing, an album
 * list, reading an image as Base64, and copying a media file into the shared library. The three
 * read calls check for media-read permission before querying. The listing and album queries filter
 * rows through buildImageSelection, so both apply the same album, pending and trashed filters.
 * Paging is offset-based: the returned endCursor is a row offset in string form that the caller
 * passes back as cursor. Saving inserts a hidden MediaStore record, copies the bytes into it and
 * then publishes it.
 */
package expo.modules.photomedialibrary

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

class PhotoMediaLibraryModule : Module() {
    /**
     * Resolved on every access, so it throws ReactContextLost whenever the React context is gone
     * at call time.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("PhotoMediaLibrary")

        // Arguments map in order: first is the requested page size, cursor the endCursor from an
        // earlier page (or null for the start), and albumId a bucket id that limits results to one
        // album.
        AsyncFunction("getPhotoAssets") { first: Int, cursor: String?, albumId: String? ->
            ensureReadPermission()
            getPhotoAssets(first, cursor, albumId)
        }

        AsyncFunction("getPhotoAlbums") {
            ensureReadPermission()
            getPhotoAlbums()
        }

        AsyncFunction("readPhotoAsBase64") { uri: String ->
            ensureReadPermission()
            readPhotoAsBase64(uri)
        }

        // Saving goes straight to saveMediaToLibrary, which rejects devices below Android 10
        // before touching MediaStore.
        AsyncFunction("saveMediaToLibrary") { uri: String ->
            saveMediaToLibrary(uri)
        }
    }

    /**
     * On Android 13 and later, either full image access or, from API 34, user-selected image
     * access passes. On older versions, either storage permission passes.
     */
    private fun ensureReadPermission() {
        val granted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_MEDIA_IMAGES,
                ) == PackageManager.PERMISSION_GRANTED ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                        ) == PackageManager.PERMISSION_GRANTED)
            } else {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ) == PackageManager.PERMISSION_GRANTED
            }
        // check throws IllegalStateException, so the calling function fails before any query runs.
        check(granted) { "Missing image media permission" }
    }

    private fun readPhotoAsBase64(uriString: String): String {
        val input = context.contentResolver.openInputStream(Uri.parse(uriString))
            ?: throw IllegalStateException("Unable to open image uri: $uriString")
        // The whole file is read into memory. NO_WRAP yields one Base64 line with no newline
        // characters, and use closes the stream even if reading fails.
        return input.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
    }

    private fun saveMediaToLibrary(uriString: String) {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "MediaStore save requires Android 10 or newer"
        }
        val sourceUri = Uri.parse(uriString)
        val filename = sourceUri.lastPathSegment
            ?.substringAfterLast('/')
            ?.takeIf { '.' in it }
            ?: throw IllegalArgumentException("Media URI must contain a file extension")
        val extension = filename.substringAfterLast('.').lowercase(Locale.ROOT)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: throw IllegalArgumentException("Unsupported media file extension: $extension")
        val isVideo = mimeType.startsWith("video/")
        val collection = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val relativePath = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val resolver = context.contentResolver
        // The record stays pending (hidden) until the copy has finished.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // From here on a MediaStore record exists, so every failure below must remove it.
        val targetUri = resolver.insert(collection, values)
            ?: throw IllegalStateException("Unable to create MediaStore record")

        try {
            // Each missing stream throws inside the try, so it reaches the cleanup below just like
            // a copy error does.
            resolver.openInputStream(sourceUri)?.use { input ->
                resolver.openOutputStream(targetUri, "w")?.use { output ->
                    input.copyTo(output)
                } ?: throw IllegalStateException("Unable to open MediaStore output")
            } ?: throw IllegalStateException("Unable to open source media")
            val publishValues = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            // Clearing IS_PENDING is the last step, so the entry becomes visible only after the
            // full copy.
            resolver.update(targetUri, publishValues, null, null)
        } catch (error: Exception) {
            // Deletes the half-written record so no empty entry stays in the library, then
            // rethrows the original error to the caller.
            resolver.delete(targetUri, null, null)
            throw error
        }
    }

    /**
     * With albumId "42" on Android 11 or later, this builds "bucket_id = ? AND is_pending = 0 AND
     * is_trashed = 0" with arguments ["42"]. Below Android 10 with no album there are no clauses,
     * so both parts are null and the query matches every image.
     */
    private fun buildImageSelection(albumId: String? = null): Pair<String?, Array<String>?> {
        val clauses = mutableListOf<String>()
        val arguments = mutableListOf<String>()

        if (albumId != null) {
            clauses += "${MediaStore.Images.Media.BUCKET_ID} = ?"
            arguments += albumId
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            clauses += "${MediaStore.Images.Media.IS_PENDING} = 0"
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            clauses += "${MediaStore.Images.Media.IS_TRASHED} = 0"
        }

        return if (clauses.isEmpty()) {
            null to null
        } else {
            clauses.joinToString(" AND ") to arguments.toTypedArray()
        }
    }

    private fun getPhotoAssets(first: Int, cursor: String?, albumId: String?): Map<String, Any?> {
        // Clamps the page size: a request of 0 becomes 1 and a request of 500 becomes 200.
        val pageSize = first.coerceIn(1, 200)
        // A missing, non-numeric or negative cursor starts from row 0.
        val offset = cursor?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val assets = mutableListOf<Map<String, Any>>()
        val resolver = context.contentResolver
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.BUCKET_ID,
        )
        val (selection, selectionArgs) = buildImageSelection(albumId)

        // A separate query that fetches only _ID and counts the rows matching the same filters.
        // This total drives hasNextPage.
        val totalCount = resolver.query(
            collection,
            arrayOf(MediaStore.Images.Media._ID),
            selection,
            selectionArgs,
            null,
        )?.use { it.count } ?: 0

        // Sorting on _ID after DATE_TAKEN gives images with equal dates a fixed order, so offsets
        // land on the same rows from call to call.
        resolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Images.Media.DATE_TAKEN} DESC, ${MediaStore.Images.Media._ID} DESC",
        )?.use { cursorResult ->
            val idColumn = cursorResult.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameColumn = cursorResult.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val widthColumn = cursorResult.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
            val heightColumn = cursorResult.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)
            val dateTakenColumn =
                cursorResult.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            val dateModifiedColumn =
                cursorResult.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            val bucketIdColumn =
                cursorResult.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)

            if (offset > 0) {
                // Placing the cursor one row before offset makes the first moveToNext land exactly
                // on row offset. If offset is past the end, moveToNext fails and the page comes
                // back empty.
                cursorResult.moveToPosition(offset - 1)
            }
            while (assets.size < pageSize && cursorResult.moveToNext()) {
                val id = cursorResult.getLong(idColumn)
                val displayName = cursorResult.getString(nameColumn).orEmpty()
                val contentUri = ContentUris.withAppendedId(collection, id)
                // DATE_TAKEN is already in milliseconds, while DATE_MODIFIED is in seconds. It is
                // multiplied by 1000 so both times use the same unit.
                assets += mapOf(
                    "id" to id.toString(),
                    "uri" to contentUri.toString(),
                    "filename" to displayName,
                    "width" to cursorResult.getInt(widthColumn),
                    "height" to cursorResult.getInt(heightColumn),
                    "mediaType" to "photo",
                    "creationTime" to cursorResult.getLong(dateTakenColumn),
                    "modificationTime" to (cursorResult.getLong(dateModifiedColumn) * 1000),
                    "albumId" to cursorResult.getString(bucketIdColumn),
                )
            }
        }

        // For example, with totalCount 450, offset 400 and a full page of 50, nextOffset is 450.
        // hasNextPage is then false and endCursor null.
        val nextOffset = offset + assets.size
        val hasNextPage = nextOffset < totalCount
        return mapOf(
            "assets" to assets,
            "totalCount" to totalCount,
            "hasNextPage" to hasNextPage,
            "endCursor" to if (hasNextPage) nextOffset.toString() else null,
        )
    }

    private fun getPhotoAlbums(): List<Map<String, Any>> {
        // A linked map keeps albums in the order they are first seen, which is the order of each
        // album's newest image.
        val albumsById = linkedMapOf<String, MutableMap<String, Any>>()
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        )
        val (selection, selectionArgs) = buildImageSelection()
        context.contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Images.Media.DATE_TAKEN} DESC",
        )?.use { cursorResult ->
            val bucketIdColumn = cursorResult.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameColumn =
                cursorResult.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            while (cursorResult.moveToNext()) {
                // Rows without a bucket id are skipped and count toward no album.
                val id = cursorResult.getString(bucketIdColumn) ?: continue
                // The title comes from the first row seen for the bucket, and later rows only add
                // to its count.
                val album = albumsById.getOrPut(id) {
                    mutableMapOf(
                        "id" to id,
                        "title" to (cursorResult.getString(bucketNameColumn).orEmpty()),
                        "assetCount" to 0,
                    )
                }
                // assetCount is always stored as an Int when the entry is created, so the cast
                // matches.
                album["assetCount"] = (album["assetCount"] as Int) + 1
            }
        }
        // The sort is stable, so albums with equal counts keep their newest-image-first order.
        return albumsById.values.sortedByDescending { it["assetCount"] as Int }
    }
}
