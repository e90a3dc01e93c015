/*
 * Exposes two async image-composition functions to JavaScript through an Expo module. One draws a
 * translucent white label at the top-left of an image at full resolution. The other shrinks an
 * image and sets it on a cream frame with an outline and a bold, right-aligned caption below. Both
 * decode through loadBitmap, draw onto a new ARGB_8888 bitmap, write a JPEG named with the current
 * millisecond time into the app cache directory, and return that file's URI string. Both require
 * the React context and report decode failures as exceptions.
 */
package expo.modules.solidbackgroundcomposer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileOutputStream

class SolidBackgroundComposerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SolidBackgroundComposerModule")

    AsyncFunction("composeAiLabel") { imageUri: String, label: String ->
      composeAiLabel(imageUri, label)
    }

    AsyncFunction("composeShareFrame") { imageUri: String, caption: String ->
      composeShareFrame(imageUri, caption)
    }
  }

  private fun composeAiLabel(imageUri: String, label: String): String {
    val context = appContext.reactContext ?: throw IllegalStateException("React context is unavailable")
    val source = loadBitmap(imageUri) ?: throw IllegalArgumentException("Unable to decode image")
    val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    canvas.drawBitmap(source, 0f, 0f, null)

    // The label box height is 5% of the shorter edge, so a 1080x1920 image gets a 54 px box.
    val baseline = minOf(source.width, source.height).toFloat()
    val labelBoxHeight = baseline * AI_LABEL_TEXT_BOX_HEIGHT_RATIO

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(200, 255, 255, 255)
      textSize = labelBoxHeight
    }

    // Rescale the text so its full ascent-to-descent height fills the label box.
    val metrics = textPaint.fontMetrics
    val textHeight = metrics.descent - metrics.ascent
    if (textHeight > 0f) {
      // If the font spans 63 px from ascent to descent at size 54, the size becomes 54*54/63,
      // about 46.3, so the glyphs span the full 54 px. The positive check avoids dividing by zero.
      textPaint.textSize *= labelBoxHeight / textHeight
    }

    val refinedMetrics = textPaint.fontMetrics
    // The left inset is 20% of the box height, but never below 1 px. A baseline of -ascent puts
    // the top of the ascent at y=0.
    val textX = (labelBoxHeight * 0.2f).coerceAtLeast(1f)
    val textY = -refinedMetrics.ascent
    canvas.drawText(label, textX, textY, textPaint)

    val file = File(context.cacheDir, "ai_label_${System.currentTimeMillis()}.jpg")
    FileOutputStream(file).use { stream ->
      output.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    }
    source.recycle()
    output.recycle()

    return Uri.fromFile(file).toString()
  }

  private fun composeShareFrame(imageUri: String, bottomTag: String): String {
    val context = appContext.reactContext ?: throw IllegalStateException("React context is unavailable")
    val source = loadBitmap(imageUri) ?: throw IllegalArgumentException("Unable to decode image")
    // The scale never exceeds 1, so small images are not enlarged. A 4000x3000 image scales by
    // 0.512 to 2048x1536.
    val scale = minOf(1f, MAX_SHARE_IMAGE_EDGE.toFloat() / maxOf(source.width, source.height))
    val targetWidth = maxOf(1, (source.width * scale).toInt())
    val targetHeight = maxOf(1, (source.height * scale).toInt())
    // An unscaled image reuses the source bitmap, and the finally block must then recycle it only
    // once.
    val scaled = if (targetWidth == source.width && targetHeight == source.height) {
      source
    } else {
      Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
    }

    val frameColor = Color.rgb(248, 239, 228)
    val borderColor = Color.rgb(205, 187, 167)
    val tagTextColor = Color.rgb(40, 49, 78)

    // For 2048x1536, the shorter edge 1536 gives padding 43 and font 49, which is clamped to 44.
    // The bottom band is then max(77, 79) = 79 px.
    val sidePadding = (minOf(targetWidth, targetHeight) * 0.028f).toInt().coerceIn(MIN_SHARE_PADDING, MAX_SHARE_PADDING)
    val fontSize = (minOf(targetWidth, targetHeight) * 0.032f).toInt().coerceIn(MIN_SHARE_FONT_SIZE, MAX_SHARE_FONT_SIZE)
    val bottomPadding = maxOf((sidePadding * 1.8f).toInt(), (fontSize * 1.8f).toInt())

    val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = tagTextColor
      textSize = fontSize.toFloat()
      typeface = Typeface.DEFAULT_BOLD
      textAlign = Paint.Align.RIGHT
    }

    // The frame is widened if the tag text would not fit beside the padded image.
    val outputWidth = maxOf(targetWidth + sidePadding * 2, Math.ceil((tagPaint.measureText(bottomTag) + sidePadding * 2.0f).toDouble()).toInt())
    val outputHeight = targetHeight + sidePadding + bottomPadding
    // When the caption widens the frame, the image stays horizontally centered.
    val targetX = (outputWidth - targetWidth) / 2f
    val targetY = sidePadding.toFloat()

    val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
    val outputFile = File(context.cacheDir, "share_frame_${System.currentTimeMillis()}.jpg")
    try {
      val canvas = Canvas(output)
      canvas.drawColor(frameColor)
      canvas.drawBitmap(scaled, targetX, targetY, null)

      val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = borderColor
        style = Paint.Style.STROKE
        strokeWidth = 4f
      }
      // The rectangle sits 2 px outside the image, and the 4 px stroke is centered on it, so the
      // outline runs from the image edge to 4 px beyond it.
      canvas.drawRect(
        RectF(
          targetX - 2f,
          targetY - 2f,
          targetX + targetWidth + 2f,
          targetY + targetHeight + 2f,
        ),
        outlinePaint,
      )

      val textFontMetrics = tagPaint.fontMetrics
      val centerY = targetY + targetHeight + bottomPadding / 2f
      // Subtracting half of ascent plus descent centers the glyph box on the middle of the bottom
      // band.
      val baselineY = centerY - (textFontMetrics.ascent + textFontMetrics.descent) / 2f
      // With right alignment, x marks the text's right end, so the caption ends one side padding
      // from the frame's right edge.
      canvas.drawText(bottomTag, (outputWidth - sidePadding).toFloat(), baselineY, tagPaint)

      FileOutputStream(outputFile).use { stream ->
        if (!output.compress(Bitmap.CompressFormat.JPEG, 96, stream)) {
          throw IllegalStateException("Unable to encode share image")
        }
      }
    } finally {
      if (scaled !== source) {
        scaled.recycle()
      }
      source.recycle()
      output.recycle()
    }

    return Uri.fromFile(outputFile).toString()
  }

  private fun loadBitmap(uriString: String): Bitmap? {
    val context = appContext.reactContext ?: return null
    val uri = Uri.parse(uriString)

    // Content URIs are read through the content resolver. File URIs use their path, and any other
    // string is decoded as a plain file path.
    return when (uri.scheme) {
      "content" -> context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream)
      }
      "file" -> BitmapFactory.decodeFile(uri.path)
      else -> BitmapFactory.decodeFile(uriString)
    }
  }

  companion object {
    private const val AI_LABEL_TEXT_BOX_HEIGHT_RATIO = 0.05f
    private const val MAX_SHARE_IMAGE_EDGE = 2048
    private const val MIN_SHARE_PADDING = 24
    private const val MAX_SHARE_PADDING = 56
    private const val MIN_SHARE_FONT_SIZE = 22
    private const val MAX_SHARE_FONT_SIZE = 44
  }
}
