/*
 * A short-lived activity that takes a chooser Intent from its extras, starts it and finishes at
 * once. If the extra is absent, it finishes and removes its own task instead.
 */
package expo.modules.isolatedsharing

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle

class IsolatedSharingActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val chooser = readChooserIntent()
    if (chooser == null) {
      finishAndRemoveTask()
      return
    }

    // The read grant is set on the intent this activity actually starts, so the shared URI stays
    // readable to the chosen target.
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(chooser)
    finish()
  }

  private fun readChooserIntent(): Intent? {
    // API 33 added the typed getParcelableExtra overload, and older versions need the deprecated
    // untyped one.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(EXTRA_CHOOSER_INTENT, Intent::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra(EXTRA_CHOOSER_INTENT)
    }
  }

  companion object {
    const val EXTRA_CHOOSER_INTENT = "isolated_sharing_chooser_intent"
  }
}
