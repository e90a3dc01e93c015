/*
 * Immutable value holding one frame's scale, vertical offset, rotation and opacity.
 */
package expo.modules.cutoutvideo

internal data class FrameMotion(
  val scale: Float,
  val translateY: Float,
  val rotate: Float,
  val opacity: Float
)
