/*
 * Writes a one-entry APK with a chosen ZIP comment, points the application's sourceDir at it, and
 * reads the channel module's CHANNEL constant and its getChannel result. A comment yields itself
 * in both places; no comment yields "upgrade".
 */
package expo.modules.channel

import expo.modules.kotlin.AppContext
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelModuleTest {
  private fun channelsOfApk(comment: String?): List<Any?> {
    val application = RuntimeEnvironment.getApplication()
    val apk = File(application.cacheDir, "base.apk")
    ZipOutputStream(apk.outputStream()).use { zip ->
      zip.putNextEntry(ZipEntry("classes.dex"))
      // Passing a null comment writes no comment at all.
      zip.setComment(comment)
    }
    // Set before the definition is built, so both reads see this file.
    application.applicationInfo.sourceDir = apk.path
    val definition = ChannelModule().apply { appContext = AppContext(application) }.definition()
    // constants calls its provider on access, so CHANNEL reflects the current file.
    return listOf(definition.constants["CHANNEL"], definition.call("getChannel", emptyList()))
  }

  @Test
  fun channelComesFromTheApkCommentElseUpgrade() {
    assertEquals(listOf("huawei", "huawei"), channelsOfApk("huawei"))
    assertEquals(listOf("upgrade", "upgrade"), channelsOfApk(null))
  }
}
