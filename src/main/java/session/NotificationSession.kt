/*
 * Reads and advances reminder state in the og_notifications preferences: the plan JSON under plan,
 * the session_active flag, the message_index and reminder_index counters, and
 * last_displayed_millis. promotionProfile parses the plan afresh on each call. nextMessageIndex
 * picks the message to show, and recordDisplay, once that message is shown, advances both counters
 * and stamps the time.
 */
package session

import android.content.Context
import android.content.SharedPreferences
import promotion.PromotionProfile
import org.json.JSONException
import org.json.JSONObject

class NotificationSession(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences("og_notifications", Context.MODE_PRIVATE)

    // The plan is written by the part of the app outside this repository; a missing or unreadable
    // plan is no plan.
    fun promotionProfile(): PromotionProfile? {
        return try {
            // A missing plan returns null from inside the try; text that is not JSON throws into
            // the catch.
            val json = JSONObject(preferences.getString("plan", null) ?: return null)
            val intervals = json.getJSONArray("intervals")
            val messages = json.getJSONArray("messages")
            // Every key is required: an absent or unconvertible one makes getString, getInt or
            // getBoolean throw JSONException, which discards the whole plan.
            PromotionProfile(
                profileId = json.getString("profileId"),
                languageCode = json.getString("languageCode"),
                title = json.getString("title"),
                body = json.getString("body"),
                localizedText = json.getString("localizedText"),
                url = json.getString("url"),
                isLastDay = json.getBoolean("isLastDay"),
                iconRes = json.getString("iconRes"),
                colorHex = json.getString("colorHex"),
                mode = json.getString("mode"),
                tickMinutes = json.getInt("tickMinutes"),
                startHour = json.getInt("startHour"),
                endHour = json.getInt("endHour"),
                activeStartHour = json.getInt("activeStartHour"),
                activeEndHour = json.getInt("activeEndHour"),
                intervalMinutes = json.getInt("intervalMinutes"),
                probeInterval = json.getInt("probeInterval"),
                fallbackMinutes = json.getInt("fallbackMinutes"),
                intervals = List(intervals.length()) { intervals.getInt(it) },
                messages = List(messages.length()) { messages.getString(it) },
                promotionQueued = json.getBoolean("promotionQueued"),
                promotionEnabled = json.getBoolean("promotionEnabled"),
                probeEnabled = json.getBoolean("probeEnabled"),
                identityValidated = json.getBoolean("identityValidated"),
            )
        } catch (error: JSONException) {
            null
        }
    }

    /**
     * Unset reads as false, so there is no active session until the flag is written.
     */
    fun isSessionActive(): Boolean = preferences.getBoolean("session_active", false)

    // Reading the position does not move it; recordDisplay moves it once the reminder is shown.
    fun nextMessageIndex(count: Int): Int =
        if (count <= 0) 0 else preferences.getInt("message_index", 0).mod(count)

    /**
     * message_index becomes the shown index plus one, not the stored value plus one: showing index
     * 1 of two messages stores 2, which nextMessageIndex reads as 2 mod 2 = 0.
     */
    fun recordDisplay(nowMillis: Long, messageIndex: Int, scheduleSize: Int) {
        // With a one-entry schedule, reminder_index goes from 0 to 1 on the first display and then
        // stays at 1, because 2 is capped back to 1.
        val reminderIndex = preferences.getInt("reminder_index", 0) + 1
        preferences.edit()
            .putLong("last_displayed_millis", nowMillis)
            .putInt("message_index", messageIndex + 1)
            // The index stops at the schedule's size, where the tick keeps the fallback cadence.
            .putInt("reminder_index", reminderIndex.coerceAtMost(scheduleSize))
            .apply()
    }
}
