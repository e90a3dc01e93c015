/*
 * Drives the app's native modules from a command line under Robolectric, with none of the
 * JavaScript side. It boots MainActivity, registers MediaProvider under "media" and grants image
 * read permission, then builds one definition per module and prints its constants. Each non-blank
 * line of the file named by the calls property is a function name, prefixed by its module's name
 * and a dot, followed by a JSON array of arguments. Each call's result replaces $last in later
 * lines. After every call, the activities the app started are printed and the app's own are
 * launched, so a flow that passes through an activity runs to its end.
 */
package com.quanenor.restoration

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.android.providers.media.MediaProvider
import expo.modules.channel.ChannelModule
import expo.modules.isolatedsharing.IsolatedSharingModule
import expo.modules.kotlin.AppContext
import expo.modules.photomedialibrary.PhotoMediaLibraryModule
import expo.modules.solidbackgroundcomposer.SolidBackgroundComposerModule
import expo.modules.umenganalytics.UmengAnalyticsModule
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The start: does the host's part (Android, Expo's module host and the JS side) and no more.
 * mvn -B -q test -Dtest=AppExample [-Dcalls=FILE] [-Dapk=FILE]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppExample {
  @Test
  fun run() {
    ShadowLog.stream = System.out
    val application = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // When apk is given, the application's sourceDir points at that file, so a channel read from
    // the package's ZIP comment comes from it. Otherwise Robolectric's default path stays.
    System.getProperty("apk")?.let { application.applicationInfo.sourceDir = File(it).absolutePath }
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    // Without this grant, the module's read calls throw "Missing image media permission".
    shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

    // The map is keyed by each definition's name, so a call line's prefix before the first dot
    // must match one. An unknown prefix makes getValue throw inside the try below, and it is
    // printed as an error.
    val modules = listOf(
      ChannelModule(),
      IsolatedSharingModule(),
      SolidBackgroundComposerModule(),
      PhotoMediaLibraryModule(),
      UmengAnalyticsModule(),
    ).associate { module ->
      module.appContext = AppContext(application)
      val definition = module.definition()
      // constants runs the module's provider on every read, so these are the values at startup.
      println("${definition.name} constants: ${definition.constants}")
      definition.name to definition
    }

    var last: Any? = null
    val calls = System.getProperty("calls")?.let { File(it).readLines() }.orEmpty()
    for (line in calls.filter { it.isNotBlank() }) {
      val call = line.trim().substringBefore(' ')
      val json = line.trim().substringAfter(' ').replace("\$last", JSONArray(listOf(last)).toString().removeSurrounding("[", "]"))
      // plain turns org.json values into Kotlin lists, maps and nulls before they reach a module.
      val args = plain(JSONArray(json)) as List<*>
      // A failing call leaves last as null for the next line.
      last = try {
        modules.getValue(call.substringBefore('.')).call(call.substringAfter('.'), args).also { println("$call -> $it") }
      } catch (error: Exception) {
        println("$call -> error: ${error.message}")
        null
      }
      // Runs after each call, so an activity started by one line has run before the next line.
      launchStartedActivities()
    }
    // The app keeps running for a moment, so that the SDKs' own threads report what they were given.
    Thread.sleep(3000)
  }

  // Prints each activity that the app started, and launches the app's own as Android would.
  private fun launchStartedActivities() {
    val application = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
      // nextStartedActivity removes the intent from the queue, so the loop ends once the queue is
      // drained.
      val intent = application.nextStartedActivity ?: return
      println("started: $intent ${intent.extras}")
      // For a chooser, this prints the intent it wraps.
      intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { println("  holding: $it ${it.extras}") }
      // An intent with no component, such as a chooser, is only printed.
      val component = intent.component ?: continue
      // Only the app's own activities are built, each with the intent that started it.
      if (component.packageName == RuntimeEnvironment.getApplication().packageName) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
      }
    }
  }

  // JSON objects become maps and arrays lists; null stays null.
  private fun plain(value: Any?): Any? = when (value) {
    // JSONObject.NULL is a sentinel object, not Kotlin null, so it is matched by equality and
    // mapped to null.
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
  }
}
