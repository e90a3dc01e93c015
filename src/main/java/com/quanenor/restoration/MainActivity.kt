/*
 * Hosts the React Native root component registered as "main" in an Android activity. It registers
 * the splash screen and builds its delegate through the Expo wrapper. On Android 11 and older,
 * back sends the task to the background.
 */
package com.quanenor.restoration

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null means the saved instance state is not handed to the base activity.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled){})
  }

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, back moves the task to the background, and falls back to default
    // handling only if that move fails.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
