/*
 * Arms the next tick as a broadcast to NotificationAlarmReceiver with ACTION_TICK. It fires
 * delayMillis from now on the elapsed-realtime clock, which keeps counting through sleep and
 * ignores wall-clock changes, and it wakes the device.
 */
package notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import dev.valdera.app.og_app_renovation.NotificationAlarmReceiver

object ReminderAlarmScheduler {
    // One inexact alarm: the same PendingIntent replaces the earlier alarm, and no exact-alarm
    // permission is needed.
    fun schedule(context: Context, delayMillis: Long) {
        val tick = Intent(context, NotificationAlarmReceiver::class.java)
            .setAction(NotificationAlarmReceiver.ACTION_TICK)
        // Request code 41_003 with this same intent always yields the same PendingIntent.
        val pending = PendingIntent.getBroadcast(
            context,
            41_003,
            tick,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Without an AlarmManager nothing is armed.
        context.getSystemService(AlarmManager::class.java)
            ?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pending)
    }
}
