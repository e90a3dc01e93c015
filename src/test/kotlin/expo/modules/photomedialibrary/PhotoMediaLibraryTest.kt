/*
 * Tests the photo media library module against the SQLite-backed MediaProvider, registered under
 * "media" before each test. Saving copies a local file into a new row, filed by extension under
 * Pictures or Movies and published with is_pending 0. Read calls need READ_MEDIA_IMAGES. Listing
 * pages newest first by datetaken, skips pending and trashed rows, and can filter by album; albums
 * are counted per bucket. A saved PNG lists with the width and height that the provider reads on
 * publishing, and reads back as its exact bytes in Base64.
 */
package expo.modules.photomedialibrary

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.android.providers.media.MediaProvider
import expo.modules.kotlin.AppContext
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoMediaLibraryTest {
  private val application = RuntimeEnvironment.getApplication()
  /**
   * JUnit creates a new instance for each test, so every test gets a fresh definition.
   */
  private val photos = PhotoMediaLibraryModule().apply { appContext = AppContext(application) }.definition()
  private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

  @Before
  fun registerMediaStore() {
    // Registered before each test, since each Robolectric test gets a fresh application.
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
  }

  private fun grantRead() = shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

  private fun save(name: String, bytes: ByteArray = byteArrayOf(1, 2, 3)) {
    val file = File(application.cacheDir, name).apply { writeBytes(bytes) }
    photos.call("saveMediaToLibrary", listOf(Uri.fromFile(file).toString()))
  }

  /**
   * Each row becomes "name folder pending", in _id order, which is insertion order.
   */
  private fun rows(collection: Uri): List<String> =
    application.contentResolver.query(collection, arrayOf("_display_name", "relative_path", "is_pending"), null, null, "_id")!!
      .use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)} ${c.getInt(2)}" else null }.toList() }

  /**
   * Inserts directly through the provider, bypassing the module, so the test sets datetaken,
   * pending and trashed itself. Returns the new row's id taken from the URI.
   */
  private fun insert(name: String, folder: String, taken: Long, pending: Int = 0, trashed: Int = 0): String {
    val values = ContentValues().apply {
      put("_display_name", name)
      put("relative_path", folder)
      put("datetaken", taken)
      put("is_pending", pending)
      put("is_trashed", trashed)
    }
    return application.contentResolver.insert(images, values)!!.lastPathSegment!!
  }

  @Suppress("UNCHECKED_CAST")
  private fun page(first: Int, cursor: String?, albumId: String?) =
    photos.call("getPhotoAssets", listOf(first, cursor, albumId)) as Map<String, Any?>

  /**
   * The ids are compared with the strings that insert returns, so the module must report ids as
   * strings.
   */
  private fun ids(page: Map<String, Any?>) = (page["assets"] as List<Map<String, Any?>>).map { it["id"] }

  @Test
  fun readCallsNeedTheMediaReadPermission() {
    // Every read function, each with arguments it would otherwise accept, must fail the same way.
    for ((function, args) in listOf("getPhotoAssets" to listOf(10, null, null), "getPhotoAlbums" to listOf(), "readPhotoAsBase64" to listOf("$images/1"))) {
      val error = assertThrows(IllegalStateException::class.java) { photos.call(function, args) }
      assertEquals("Missing image media permission", error.message)
    }
  }

  @Test
  fun savesPublishedImagesAndVideosIntoTheirFolders() {
    save("a.jpg")
    save("b.png")
    save("c.mp4")
    // "noext" has no dot at all; "qqq" has an extension the module does not map.
    for ((name, message) in listOf("noext" to "Media URI must contain a file extension", "d.qqq" to "Unsupported media file extension: qqq")) {
      assertEquals(message, assertThrows(IllegalArgumentException::class.java) { save(name) }.message)
    }
    // A source that cannot be read leaves no record behind.
    assertThrows(Exception::class.java) { photos.call("saveMediaToLibrary", listOf("file:///missing/e.png")) }
    // Pending 0 shows both images were published. The refused and unreadable saves left no rows.
    assertEquals(listOf("a.jpg Pictures 0", "b.png Pictures 0"), rows(images))
    assertEquals(listOf("c.mp4 Movies 0"), rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
  }

  @Test
  fun listsPagesNewestFirstByAlbumWithoutPendingOrTrashed() {
    grantRead()
    // Visible datetaken values are 3500, 3000 and 1000, so the newest-first order is cam, mid,
    // old. The pending row (4000) and the trashed row (5000) must not count even though they are
    // newer.
    val old = insert("old.jpg", "Pictures", 1000)
    val mid = insert("mid.jpg", "Pictures", 3000)
    val newest = insert("cam.jpg", "DCIM/Camera", 3500)
    insert("pending.jpg", "Pictures", 4000, pending = 1)
    insert("trashed.jpg", "Pictures", 5000, trashed = 1)

    val first = page(2, null, null)
    assertEquals(listOf(newest, mid), ids(first))
    // totalCount 3 counts only visible rows. Passing the cursor "2" back yields the one remaining
    // row.
    assertEquals(listOf(3, true, "2"), listOf(first["totalCount"], first["hasNextPage"], first["endCursor"]))
    val second = page(2, first["endCursor"] as String, null)
    assertEquals(listOf(old), ids(second))
    // On the last page there is no next page and the cursor is null.
    assertEquals(listOf(false, null), listOf(second["hasNextPage"], second["endCursor"]))

    @Suppress("UNCHECKED_CAST")
    val albums = photos.call("getPhotoAlbums", listOf()) as List<Map<String, Any?>>
    // Titles come from the last folder segment, so DCIM/Camera becomes Camera. Pictures holds four
    // rows but counts 2 because the pending and trashed rows are excluded.
    assertEquals(listOf("Pictures" to 2, "Camera" to 1), albums.map { it["title"] to it["assetCount"] })
    // Filtering by the Pictures album still lists newest first: mid (3000) before old (1000).
    assertEquals(listOf(mid, old), ids(page(10, null, albums[0]["id"] as String)))
  }

  @Test
  fun savedPhotoListsWithItsSizeAndReadsBackAsBase64() {
    grantRead()
    // A real 3x2 PNG, so the provider can decode its bounds when the row is published.
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    save("photo.png", png)
    @Suppress("UNCHECKED_CAST")
    val asset = (page(10, null, null)["assets"] as List<Map<String, Any?>>).single()
    // The size comes from the provider's publish step, not from the module.
    assertEquals(listOf(3, 2), listOf(asset["width"], asset["height"]))
    assertEquals(Base64.encodeToString(png, Base64.NO_WRAP), photos.call("readPhotoAsBase64", listOf(asset["uri"])))
  }
}
