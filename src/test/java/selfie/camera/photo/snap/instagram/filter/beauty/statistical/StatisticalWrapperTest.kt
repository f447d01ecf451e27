/*
 * Reads every analytics sink's output from the one log tag they all write to. One event is checked
 * to reach the four sinks, in order, with the same name and parameters; then the user properties
 * each sink got at start are compared with the use-day count kept afterward.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.statistical

import com.amber.lib.appusage.AppUseInfo
import com.amber.lib.statistical.EventAble
import com.amber.lib.statistical.ecs.EcsEvent
import com.amber.lib.statistical.facebook.FacebookEvent
import com.amber.lib.statistical.firebase.FirebaseEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The analytics events and the user properties the sinks get at start. */
@RunWith(RobolectricTestRunner::class)
class StatisticalWrapperTest {
    @Test
    fun eachEventReachesEverySinkWithItsParameters() {
        // Cleared so that only lines logged by this one event match; the text before the first
        // space names the sink.
        ShadowLog.clear()
        StatisticalWrapper.CameraEvent.shiftLensFacing(StatisticalWrapper.CameraEvent.VALUE_SHIFT_TO_FRONT)
        val sinks = ShadowLog.getLogsForTag(EventAble.TAG).map { it.msg }
            .filter { it.endsWith(" camera_shift_cam {to=front}") }.map { it.substringBefore(' ') }
        assertEquals(listOf("UmengEvent", "FirebaseEvent", "FacebookEvent", "EcsEvent"), sinks)
    }

    @Test
    fun userPropertiesAreTakenBeforeTodayCountsAsAUseDay() {
        // The application's start ran init once: today is counted after the properties were taken.
        assertEquals(1, AppUseInfo.getInstance().useDayCount)
        // Each sink holds the values taken before today was counted: 0 use days against the 1 now
        // counted, and install day 1.
        for (sink in listOf(FirebaseEvent.getInstance(), FacebookEvent.getInstance(), EcsEvent.getInstance())) {
            assertEquals("0", sink.userProperties["use_day"])
            assertEquals("1", sink.userProperties["install_day"])
        }
    }
}
