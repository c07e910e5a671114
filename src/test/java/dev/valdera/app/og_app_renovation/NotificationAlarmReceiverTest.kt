/*
 * Sends tick broadcasts to NotificationAlarmReceiver for plans from writePlan. Each test checks
 * which reminder a tick posts under id 41_001 and how many minutes ahead it arms the next tick.
 * The cases cover message rotation, an hour window across midnight, a reminder not yet due, the
 * fallback once the schedule is used up, and ticks skipped for an inactive session or a denied
 * permission.
 */
package dev.valdera.app.og_app_renovation

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.util.Calendar
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationAlarmReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    private val preferences = context.getSharedPreferences("og_notifications", Context.MODE_PRIVATE)

    @Before
    fun grantNotifications() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Null when no reminder is showing.
     */
    private fun reminderText() = shadowOf(notifications).getNotification(41_001)
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun lastDisplayed(minutesAgo: Long) =
        preferences.edit().putLong("last_displayed_millis", System.currentTimeMillis() - minutesAgo * 60_000L).commit()

    @Test
    fun tickPostsTheDueReminderAndItsAlarmDeliversTheNextTick() {
        writePlan(context)

        tick(context)
        assertEquals("Come back", reminderText())
        // In the default plan, intervals [0] and fallbackMinutes 0 make every tick due, and
        // tickMinutes 15 sets the next alarm.
        assertEquals(15L, armedMinutes(context))

        fireArmedAlarm(context)
        assertEquals("We miss you", reminderText())
        fireArmedAlarm(context)
        // The third display wraps back to message 0, and only one alarm remains, so each tick
        // replaces the previous one.
        assertEquals("Come back", reminderText())
        assertEquals(1, shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun localHourWindowWrapsPastMidnight() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // A window from the next hour to this hour spans midnight and covers now; a window with
        // start and end both at the next hour does not.
        writePlan(context, "startHour" to (hour + 1) % 24, "endHour" to hour)
        tick(context)
        assertEquals("Come back", reminderText())

        notifications.cancelAll()
        writePlan(context, "startHour" to (hour + 1) % 24, "endHour" to (hour + 1) % 24)
        tick(context)
        assertNull(reminderText())
        assertEquals(15L, armedMinutes(context))
    }

    @Test
    fun reminderNotYetDueArmsTheTickForWhenItFallsDue() {
        writePlan(context, "intervals" to JSONArray(listOf(30)))
        lastDisplayed(26)

        tick(context)

        assertNull(reminderText())
        // An interval of 30 minutes minus 26 minutes elapsed leaves 4.
        assertEquals(4L, armedMinutes(context))
    }

    @Test
    fun usedUpScheduleKeepsTheFallbackCadence() {
        writePlan(context, "intervals" to JSONArray(listOf(30)), "fallbackMinutes" to 60)
        // reminder_index 1 equals the size of the one-entry schedule, so fallbackMinutes 60
        // applies instead of 30.
        preferences.edit().putInt("reminder_index", 1).commit()
        lastDisplayed(31)
        tick(context)
        assertNull(reminderText())

        lastDisplayed(61)
        tick(context)
        assertEquals("Come back", reminderText())
        // The display would move the index to 2, and recordDisplay caps it at the schedule size,
        // 1.
        assertEquals(1, preferences.getInt("reminder_index", -1))
    }

    @Test
    fun skippedTicksArmTheNextOnlyWhileTheSessionIsActive() {
        writePlan(context, active = false)
        tick(context)
        assertNull(armedMinutes(context))

        writePlan(context)
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tick(context)
        assertNull(reminderText())
        assertEquals(15L, armedMinutes(context))
    }
}
