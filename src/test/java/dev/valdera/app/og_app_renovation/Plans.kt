/*
 * Test helpers shared by the receiver and worker tests. writePlan stores a plan and session flag
 * where NotificationSession reads them. sendBroadcast and tick deliver a broadcast and then idle
 * the main looper, so onReceive has run before any assertion. fireArmedAlarm sends the next
 * scheduled PendingIntent as the alarm would. armedMinutes adds 30 seconds before dividing, which
 * rounds to the nearest minute, so 239,990 ms reads as 4.
 */
package dev.valdera.app.og_app_renovation

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// Writes the reminder plan as the part of the app outside this repository does.
fun writePlan(context: Context, vararg changes: Pair<String, Any>, active: Boolean = true) {
    // Adding the changes to the map keeps the later value for a repeated key, so each change
    // replaces its default.
    val plan = mapOf(
        "profileId" to "spring", "languageCode" to "en", "title" to "Spring sale", "body" to " Last chance ",
        "localizedText" to "Everything half price", "url" to "https://example.com/sale", "isLastDay" to false,
        "iconRes" to "ic_notification", "colorHex" to "#3366CC", "mode" to "standard", "tickMinutes" to 15,
        "startHour" to 0, "endHour" to 23, "activeStartHour" to 0, "activeEndHour" to 23,
        "intervalMinutes" to 60, "probeInterval" to 3, "fallbackMinutes" to 0, "intervals" to JSONArray(listOf(0)),
        "messages" to JSONArray(listOf("Come back", "We miss you")), "promotionQueued" to false,
        "promotionEnabled" to false, "probeEnabled" to true, "identityValidated" to true,
    ) + changes
    // commit writes before returning, so the next broadcast reads this plan.
    context.getSharedPreferences("og_notifications", Context.MODE_PRIVATE).edit()
        .putString("plan", JSONObject(plan).toString())
        .putBoolean("session_active", active)
        .commit()
}

fun sendBroadcast(context: Context, action: String, receiver: Class<*>) {
    context.sendBroadcast(Intent(context, receiver).setAction(action))
    shadowOf(Looper.getMainLooper()).idle()
}

fun tick(context: Context) = sendBroadcast(context, NotificationAlarmReceiver.ACTION_TICK, NotificationAlarmReceiver::class.java)

fun fireArmedAlarm(context: Context) {
    shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
    shadowOf(Looper.getMainLooper()).idle()
}

// Minutes from now to the armed alarm, or null when none is armed.
fun armedMinutes(context: Context): Long? =
    shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        ?.let { (it.triggerAtMs - SystemClock.elapsedRealtime() + 30_000L) / 60_000L }
