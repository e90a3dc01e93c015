/*
 * Checks MainActivity's startup and back handling under Robolectric. Launching it must register it
 * with SplashScreenManager and give it Expo's wrapper around a DefaultReactActivityDelegate for
 * the component "main". Back must finish the activity at the default SDK level. With SDK_INT
 * forced to R, back must move the task to the back and leave the activity running.
 */
package com.quanenor.restoration

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup() drives the activity through create, start and resume before get() returns it.
   */
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun launchesWithSplashAndExpoWrappedDelegateForMain() {
    val activity = launch()
    assertSame(activity, SplashScreenManager.registeredActivity)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertEquals("main", wrapper.mainComponentName)
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
  }

  @Test
  fun backAboveApi30TakesTheDefault() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun backOnApi30MovesTheTaskToBack() {
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is a static field read when the activity runs, so it is set before launch. It is
    // restored in finally so later tests do not see R.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val activity = launch()
      activity.onBackPressed()
      assertTrue(shadowOf(activity).isTaskMovedToBack)
      assertFalse(activity.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
