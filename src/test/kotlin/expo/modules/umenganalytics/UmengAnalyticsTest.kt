/*
 * Tests the analytics module's initialization and reporting, with the SDK's log collected by
 * ShadowLog. init with no context must answer a failure map and leave isInitialized false. With
 * the application, init must succeed once, and a second init must answer that it is already
 * initialized. Events, event parameters, a user property and a user id sent after init must appear
 * in the log text. The event and user id sent before init must not appear.
 */
package expo.modules.umenganalytics

import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UmengAnalyticsTest {
  /**
   * The context is nullable so that the no-context case can be built.
   */
  private fun umeng(context: android.content.Context?) =
    UmengAnalyticsModule().apply { appContext = AppContext(context) }.definition()

  // The SDK reports from its own threads, a little after each call.
  private fun awaitLog(until: (String) -> Boolean): String {
    // Polls every 200 ms for up to 30 seconds. The log is returned even on timeout, so the
    // assertions below report what is missing.
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
      // Joins every captured log message into one text to search.
      val log = ShadowLog.getLogs().joinToString("\n") { it.msg }
      if (until(log) || System.currentTimeMillis() > deadline) return log
      Thread.sleep(200)
    }
  }

  @Test
  fun initFailsWithoutAContextAndLeavesTheFlagOff() {
    val umeng = umeng(null)
    val result = umeng.call("init", listOf("appkey", "official", true))
    assertEquals(mapOf("success" to false, "message" to "React context is unavailable"), result)
    assertEquals(false, umeng.call("isInitialized", listOf()))
  }

  @Test
  fun initOnceThenEventsAndTheUserReachTheSdk() {
    val umeng = umeng(RuntimeEnvironment.getApplication())
    assertEquals(false, umeng.call("isInitialized", listOf()))
    // Sent before init, to check that they never reach the log.
    umeng.call("trackEvent", listOf("early"))
    umeng.call("setUserId", listOf("early-user"))

    val first = umeng.call("init", listOf("appkey", "official", true))
    assertEquals(mapOf("success" to true, "message" to "Umeng analytics initialized"), first)
    assertEquals(true, umeng.call("isInitialized", listOf()))
    val second = umeng.call("init", listOf("appkey", "official", true)) as Map<*, *>
    assertEquals("Umeng analytics already initialized", second["message"])

    umeng.call("trackEvent", listOf("open"))
    // The number 2 must be reported as the string "2".
    umeng.call("trackEventWithParams", listOf("edit", mapOf("tool" to "cutout", "n" to 2)))
    // A user property must be reported as an event with the id user_property.
    umeng.call("setUserProperty", listOf("plan", "pro"))
    umeng.call("setUserId", listOf("u42"))
    // Waits for the last user id and the parameterized event, since the SDK reports from its own
    // threads.
    val log = awaitLog { "\"u42\"" in it && "\"edit\"" in it }
    for (reported in listOf("\"id\":\"open\"", "\"n\":\"2\"", "\"id\":\"user_property\"", "\"plan\":\"pro\"", "\"puid\":\"u42\"")) {
      assertTrue(reported, reported in log)
    }
    // "early" must appear nowhere, neither as an event nor as a user id.
    assertFalse("early" in log)
    umeng.call("clearUserId", listOf())
  }
}
