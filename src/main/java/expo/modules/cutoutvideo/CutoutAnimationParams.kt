/*
 * Bundles the inputs for a cutout animation into one value.
 */
package expo.modules.cutoutvideo

/**
 * Only activeEditMode may be null; canvasState nests a CanvasState.
 */
internal data class CutoutAnimationParams(
  val sourceImageUri: String,
  val cutoutImageUri: String,
  val canvasState: CanvasState,
  val selectionPaths: List<SelectionPath>,
  val activeEditMode: String?,
  val layerSize: LayerSize,
  val smartSelectionPathPrefix: String
)
