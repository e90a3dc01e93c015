/*
 * Tests shareAsync end to end. The call must start IsolatedSharingActivity in a new, separate task
 * kept out of recents. Launching that activity with the started intent must open a chooser around
 * an ACTION_SEND and then finish. The file is exposed as a content URI through the app's file
 * provider, and the test reads it back. Non-file URLs are refused, as are files outside the cache
 * and files directories, including paths that escape with "..".
 */
package expo.modules.isolatedsharing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IsolatedSharingTest {
  private val application = RuntimeEnvironment.getApplication()

  /**
   * The arguments are the file URL, the chooser title and the MIME type.
   */
  private fun share(fileUri: String) =
    IsolatedSharingModule().apply { appContext = AppContext(application) }.definition()
      .call("shareAsync", listOf(fileUri, "Share", "image/jpeg"))

  private fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(IsolatedSharingActivity::class.java, intent).setup().get()

  @Test
  fun cacheFileGoesToAChooserFromItsOwnTask() {
    val file = File(application.cacheDir, "photo.jpg").apply { writeText("jpeg") }
    share(Uri.fromFile(file).toString())

    // The application's shadow records what the module started; it has not run yet.
    val started = shadowOf(application).nextStartedActivity
    assertEquals(IsolatedSharingActivity::class.java.name, started.component!!.className)
    val taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
      Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    // Masking with taskFlags checks these three flags while still allowing others.
    assertEquals(taskFlags, started.flags and taskFlags)

    val activity = launch(started)
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The activity finishes right after starting the chooser, leaving nothing behind in its task.
    assertTrue(activity.isFinishing)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("image/jpeg", send.type)
    // The read grant lets the chosen target open the content URI.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // A file in cacheDir maps to the provider path cache/photo.jpg.
    assertEquals("content://com.quanenor.restoration.SharingFileProvider/cache/photo.jpg", stream.toString())
    assertEquals("jpeg", application.contentResolver.openInputStream(stream)!!.reader().readText())
  }

  @Test
  fun withoutAChooserTheActivityFinishesAlone() {
    // An intent with no share extras starts no chooser, and the activity just finishes.
    val activity = launch(Intent(application, IsolatedSharingActivity::class.java))
    assertTrue(activity.isFinishing)
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun refusesNonFileUrlsAndFilesOutsideCacheAndFiles() {
    val remote = assertThrows(IllegalArgumentException::class.java) { share("https://example.com/a.jpg") }
    assertEquals("Only local file URLs are supported", remote.message)
    val outside = File(application.dataDir, "secret.jpg").apply { writeText("x") }
    // The second URL starts with cacheDir but resolves into dataDir through "..", so only a check
    // on the resolved path refuses it.
    for (uri in listOf(Uri.fromFile(outside).toString(), "file://${application.cacheDir}/../secret.jpg")) {
      val error = assertThrows(IllegalArgumentException::class.java) { share(uri) }
      assertEquals("Share file is unavailable", error.message)
    }
  }
}
