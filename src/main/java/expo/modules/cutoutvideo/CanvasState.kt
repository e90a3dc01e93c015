/*
 * Holds an immutable snapshot of canvas background, outline and cutout placement settings.
 */
package expo.modules.cutoutvideo

/**
 * Colors, modes and styles are plain strings; only the background image URI, its aspect ratio and
 * animationKey may be null.
 */
internal data class CanvasState(
  val backgroundMode: String,
  val backgroundColor: String,
  val backgroundImageUri: String?,
  val backgroundImageAspectRatio: Float?,
  val gradientColors: List<String>,
  val outlineEnabled: Boolean,
  val outlineColor: String,
  val outlineStyle: String,
  val outlineColors: List<String>,
  val animationKey: String?,
  val size: Float,
  val cutoutOffsetXRatio: Float,
  val cutoutOffsetYRatio: Float,
  val cutoutFlipX: Boolean,
  val cutoutRotation: Float
)
