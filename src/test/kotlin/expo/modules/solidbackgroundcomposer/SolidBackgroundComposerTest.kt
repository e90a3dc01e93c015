/*
 * Tests the solid background composer's two functions on PNGs filled with a single color.
 * composeAiLabel must keep the image's size, brighten its top-left corner and leave the far corner
 * unchanged. composeShareFrame must surround the image with a frame color and a caption band,
 * scaling a large source down. Each call returns a URI whose path the test decodes. An undecodable
 * source must be refused with IllegalArgumentException.
 */
package expo.modules.solidbackgroundcomposer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import expo.modules.kotlin.AppContext
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SolidBackgroundComposerTest {
  private val application = RuntimeEnvironment.getApplication()
  /**
   * Its channels sum to 30 + 60 + 200 = 290.
   */
  private val imageColor = Color.rgb(30, 60, 200)

  private fun image(width: Int, height: Int): String {
    // Every call rewrites the same file.
    val file = File(application.filesDir, "source.png")
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(imageColor) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file).toString()
  }

  private fun compose(function: String, imageUri: String, text: String): Bitmap {
    val result = SolidBackgroundComposerModule().apply { appContext = AppContext(application) }.definition()
      .call(function, listOf(imageUri, text)) as String
    // The result is parsed as a URI, and its path is decoded as the output image.
    return BitmapFactory.decodeFile(Uri.parse(result).path)
  }

  private fun assertColor(expected: Int, actual: Int) {
    val channels = listOf(Color::red, Color::green, Color::blue)
    // Each channel may differ by at most 11, so close but inexact colors pass. On failure, the
    // message shows both colors as hex ARGB.
    assertTrue("%08x vs %08x".format(expected, actual), channels.all { abs(it(expected) - it(actual)) < 12 })
  }

  private fun brightness(bitmap: Bitmap, width: Int, height: Int): Int {
    // Reads the top-left block of width by height pixels, with a row stride of width.
    val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    // The integer average of red + green + blue per pixel. For the plain image this would be 290.
    return pixels.sumOf { Color.red(it) + Color.green(it) + Color.blue(it) } / pixels.size
  }

  @Test
  fun aiLabelLightensTheTopLeftAndKeepsTheRest() {
    val labelled = compose("composeAiLabel", image(1000, 800), "AI LABEL")
    assertEquals(listOf(1000, 800), listOf(labelled.width, labelled.height))
    // The 100x40 top-left block must average above 290 + 40 = 330.
    assertTrue(brightness(labelled, 100, 40) > Color.red(imageColor) + Color.green(imageColor) + Color.blue(imageColor) + 40)
    assertColor(imageColor, labelled.getPixel(900, 700))
  }

  @Test
  fun shareFrameScalesDownFramesAndCaptions() {
    val framed = compose("composeShareFrame", image(4096, 3072), "Restored")
    // A 4096x3072 source must come out as 2134x1658.
    assertEquals(listOf(2134, 1658), listOf(framed.width, framed.height))
    val frameColor = Color.rgb(248, 239, 228)
    // This pixel and (2133, 1657) are the first and last pixels, so both corners must be frame.
    assertColor(frameColor, framed.getPixel(0, 0))
    assertColor(frameColor, framed.getPixel(2133, 1657))
    // A pixel near the middle must still show the image.
    assertColor(imageColor, framed.getPixel(1067, 800))

    // Padding 24 and a 43px bottom band around the unscaled 200x100 image.
    val small = compose("composeShareFrame", image(200, 100), "A")
    assertEquals(listOf(248, 167), listOf(small.width, small.height))
  }

  @Test
  fun undecodableImageIsRefused() {
    val text = File(application.filesDir, "note.txt").apply { writeText("not an image") }
    // A plain path, not a file URL, is passed, and the expected error is the decode failure.
    val error = assertThrows(IllegalArgumentException::class.java) { compose("composeAiLabel", text.path, "AI") }
    assertEquals("Unable to decode image", error.message)
  }
}
