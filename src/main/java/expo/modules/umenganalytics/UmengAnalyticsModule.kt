/*
 * An Expo native module that lets JavaScript drive Umeng analytics. The module first configures
 * the SDK through init, which sets a shared volatile flag. Every tracking and user-profile
 * function checks that flag and silently does nothing before a successful init. Event parameters
 * are converted to strings before sending, and user properties are sent as a "user_property"
 * event.
 */
package expo.modules.umenganalytics

import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class UmengAnalyticsModule : Module() {
  /**
   * Marked volatile so that a value written by the async init is visible to calls made on other
   * threads.
   */
  @Volatile
  private var initialized = false

  override fun definition() = ModuleDefinition {
    Name("UmengAnalyticsModule")

    AsyncFunction("init") { appKey: String, channel: String, isDebug: Boolean ->
      if (initialized) {
        return@AsyncFunction mapOf("success" to true, "message" to "Umeng analytics already initialized")
      }

      return@AsyncFunction try {
        val context = appContext.reactContext
          ?: throw IllegalStateException("React context is unavailable")

        UMConfigure.setLogEnabled(isDebug)
        UMConfigure.init(context.applicationContext, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "")
        UMConfigure.setEncryptEnabled(true)
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL)

        // This is set only after every SDK call has returned, so any exception leaves it false and
        // init can be retried.
        initialized = true
        mapOf("success" to true, "message" to "Umeng analytics initialized")
      } catch (error: Exception) {
        // Failures come back in the result map rather than rejecting the promise.
        mapOf("success" to false, "message" to (error.message ?: "Umeng analytics initialization failed"))
      }
    }

    Function("isInitialized") {
      initialized
    }

    Function("trackEvent") { eventId: String ->
      ifInitialized { context ->
        MobclickAgent.onEvent(context, eventId)
      }
    }

    Function("trackEventWithParams") { eventId: String, params: Map<String, Any> ->
      ifInitialized { context ->
        val stringParams = params.mapValues { (_, value) -> value.toString() }
        MobclickAgent.onEvent(context, eventId, stringParams)
      }
    }

    Function("setUserId") { userId: String ->
      if (initialized) {
        MobclickAgent.onProfileSignIn(userId)
      }
    }

    Function("clearUserId") {
      if (initialized) {
        MobclickAgent.onProfileSignOff()
      }
    }

    Function("setUserProperty") { key: String, value: String ->
      ifInitialized { context ->
        MobclickAgent.onEvent(context, "user_property", mapOf(key to value))
      }
    }
  }

  // Runs the block with the React context only after a successful init
  private fun ifInitialized(block: (Context) -> Unit) {
    // The block is also skipped when the React context is null.
    if (initialized) {
      appContext.reactContext?.let(block)
    }
  }
}
