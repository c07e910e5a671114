package dev.valdera.app.og_app_renovation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import notification.ReminderAlarmScheduler
import session.NotificationSession

/**
 * Books the reminder alarm again after a device boot when a reminder plan and session are still
 * active. Other broadcast actions are only logged. Each log line also carries the boot count, when
 * the system reports one, and the time since boot.
 */
class NotificationBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The setting may be missing or unreadable; getOrNull turns any failure into null, which
        // is logged as unavailable.
        val bootCount = runCatching {
            Settings.Global.getInt(context.contentResolver, "boot_count")
        }.getOrNull()
        val elapsedMillis = SystemClock.elapsedRealtime()
        if (action != Intent.ACTION_BOOT_COMPLETED) {
            Log.i(
                "OGApp",
                "[notifications] Ignored notification boot receiver broadcast | action=${action ?: "null"} bootCount=${bootCount ?: "unavailable"} elapsedRealtimeMilliseconds=$elapsedMillis",
            )
            return
        }
        Log.i(
            "OGApp",
            "[notifications] Received notification boot broadcast | action=$action bootCount=${bootCount ?: "unavailable"} elapsedRealtimeMilliseconds=$elapsedMillis",
        )
        val appContext = context.applicationContext
        val session = NotificationSession(appContext)
        val profile = session.promotionProfile()
        if (profile != null && session.isSessionActive()) {
            // A tick length of zero or below books no alarm.
            if (profile.tickMinutes > 0) {
                // Converts minutes to milliseconds; 15 minutes gives 900000.
                ReminderAlarmScheduler.schedule(appContext, profile.tickMinutes.toLong() * 60_000L)
            }
            Log.i("OGApp", "[notifications] Restored active reminder plan | tickMinutes=${profile.tickMinutes}")
            Log.i(
                "OGApp",
                "[notifications] Restored local reminder alarm after device boot | bootCount=${bootCount ?: "unavailable"}",
            )
        } else {
            Log.i(
                "OGApp",
                "[notifications] Boot completed without an active reminder plan | bootCount=${bootCount ?: "unavailable"}",
            )
        }
    }
}
