/*
 * Gives JavaScript an async shareAsync call that shares one local file through the system chooser.
 * The file is checked first, then exposed as a content URI via FileProvider with the authority
 * packageName plus .SharingFileProvider. That URI is wrapped in an ACTION_SEND chooser and passed
 * to IsolatedSharingActivity, which launches it. Bad paths throw IllegalArgumentException, and a
 * lost React context throws ReactContextLost.
 */
package expo.modules.isolatedsharing

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class IsolatedSharingModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("IsolatedSharingModule")

    AsyncFunction("shareAsync") { fileUri: String, dialogTitle: String, mimeType: String ->
      shareFile(fileUri, dialogTitle, mimeType)
    }
  }

  private fun shareFile(fileUri: String, dialogTitle: String, mimeType: String) {
    val reactContext = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    val file = resolveAllowedFile(fileUri)
    val contentUri = FileProvider.getUriForFile(
      reactContext,
      "${reactContext.packageName}.SharingFileProvider",
      file
    )

    val shareIntent = Intent(Intent.ACTION_SEND).apply {
      putExtra(Intent.EXTRA_STREAM, contentUri)
      setTypeAndNormalize(mimeType)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(shareIntent, dialogTitle).apply {
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser is launched from its own separate task, hidden from recents.
    val activityIntent = Intent(reactContext, IsolatedSharingActivity::class.java).apply {
      // IsolatedSharingActivity.readChooserIntent reads this same key back, so both sides must use
      // the shared constant.
      putExtra(IsolatedSharingActivity.EXTRA_CHOOSER_INTENT, chooser)
      // NEW_TASK combined with MULTIPLE_TASK starts a fresh task each time rather than reusing an
      // existing one.
      addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
          Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
      )
    }

    reactContext.startActivity(activityIntent)
  }

  // Only regular files inside the app's cache or files directory may be shared.
  private fun resolveAllowedFile(fileUri: String): File {
    val reactContext = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    val parsed = Uri.parse(fileUri)
    // Other schemes, such as content, yield a null path here and are rejected.
    val path = if (parsed.scheme == "file") parsed.path else null
    if (path.isNullOrBlank()) {
      throw IllegalArgumentException("Only local file URLs are supported")
    }

    // Canonicalizing resolves ".." and symlinks before the prefix check, so
    // cache/../shared_prefs/x ends up outside cacheDir and fails.
    val file = File(path).canonicalFile
    val allowedRoots = listOf(reactContext.cacheDir.canonicalFile, reactContext.filesDir.canonicalFile)
    // The trailing separator keeps a sibling such as "cacheX" from matching the root "cache". The
    // root itself matches but then fails isFile.
    val inAllowedRoot = allowedRoots.any { root ->
      file.path == root.path || file.path.startsWith(root.path + File.separator)
    }
    if (!inAllowedRoot || !file.isFile) {
      throw IllegalArgumentException("Share file is unavailable")
    }

    return file
  }
}
