/*
 * Pairs a MediaMuxer with a mutable track index, defaulting to -1, and a started flag.
 */
package expo.modules.cutoutvideo

import android.media.MediaMuxer

internal data class MuxerState(
  val muxer: MediaMuxer,
  var trackIndex: Int = -1,
  var isStarted: Boolean = false
)
