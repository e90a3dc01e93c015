package expo.modules.cutoutvideo

/**
 * Immutable size of the layer the cutout is laid out in.
 */
internal data class LayerSize(
  val width: Float,
  val height: Float
)
