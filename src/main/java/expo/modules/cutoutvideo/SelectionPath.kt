/*
 * Immutable value holding an id, the d string, stroke width, operation and draw mode.
 */
package expo.modules.cutoutvideo

internal data class SelectionPath(
  val id: String,
  val d: String,
  val strokeWidth: Float,
  val operation: String,
  val drawMode: String
)
