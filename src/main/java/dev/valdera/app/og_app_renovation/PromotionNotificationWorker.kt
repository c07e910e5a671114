/*
 * Posts a promotion notification from a WorkManager job after a fixed chain of checks: an active
 * session profile, notification permission, the profile's local-hour window, the probe and
 * identity flags, and non-blank localized text. The promotion text gets a time-bucket index, and
 * the resulting record is compared with the one stored as JSON in the "og_notification_promotion"
 * SharedPreferences. Only a changed record is stored and then shown. After posting, the worker
 * reads the stored record back and rewrites it with the notification time. So the first write must
 * come before the second read within the same run.
 */
package dev.valdera.app.og_app_renovation

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.content.PermissionChecker
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar
import notification.LocalNotifications
import notification.NotificationBuilderHelper
import org.json.JSONObject
import promotion.PromotionRecord
import promotion.PromotionRecordReader
import session.NotificationSession

/**
 * Runs on the background thread WorkManager provides for a synchronous Worker, using the
 * application context for preferences, system services and intents.
 */
class PromotionNotificationWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : Worker(appContext, parameters) {
    /**
     * Every return here yields Result.success(), so a skipped or unchanged run counts as finished
     * work and is not retried.
     */
    override fun doWork(): Result {
        val context = applicationContext
        val session = NotificationSession(context)
        val profile = session.promotionProfile()

        if (profile == null || !session.isSessionActive()) {
            Log.i("OGApp", "[promotion-notification] Probe skipped without active notification session")
            return Result.success()
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            PermissionChecker.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.i("OGApp", "[promotion-notification] Probe skipped without notification authorization")
            return Result.success()
        }
        // HOUR_OF_DAY is 0 to 23 in the device's default time zone. Both bounds of the window are
        // inclusive.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val startHour = profile.activeStartHour
        val endHour = profile.activeEndHour
        // The active window may wrap past midnight when the start hour is after the end hour.
        val outsideActiveHours = if (startHour <= endHour) {
            // With start 9 and end 21, hour 8 is outside and hour 21 is inside.
            hour < startHour || hour > endHour
        } else {
            // With start 22 and end 6, hour 23 and hour 3 are inside, while hour 12 is outside
            // because 12 < 22 and 12 > 6.
            hour < startHour && hour > endHour
        }
        if (outsideActiveHours) {
            Log.i(
                "OGApp",
                "[promotion-notification] Probe skipped by local-hour policy | hour=$hour",
            )
            return Result.success()
        }
        if (!profile.probeEnabled) {
            Log.i("OGApp", "[promotion-notification] Probe skipped by profile configuration")
            return Result.success()
        }
        if (!profile.identityValidated) {
            Log.i("OGApp", "[promotion-notification] Server probe deferred until shared identity and protocol validation")
            return Result.success()
        }
        if (profile.localizedText.isBlank()) {
            Log.w("OGApp", "[promotion-notification] Diagnostic probe skipped without localized text")
            return Result.success()
        }
        // A 30-minute interval gives 1,800,000 ms. At 3,600,000 ms since the epoch the bucket
        // suffix below is [2], and it becomes [3] at 5,400,000 ms.
        val intervalMs = profile.intervalMinutes * 60_000L
        // The bucket index changes once per interval, so the text counts as a new promotion each time.
        val diagnosticText = "${profile.localizedText} [${System.currentTimeMillis() / intervalMs}]"

        val store = context.applicationContext.getSharedPreferences(
            "og_notification_promotion",
            Context.MODE_PRIVATE,
        )
        val title = profile.title
        val isLastDay = profile.isLastDay
        val url = profile.url
        val receivedAt = System.currentTimeMillis()
        // Malformed JSON, or any exception from the reader, counts as having no previous record,
        // so the new record is treated as changed.
        val previous = try {
            store.getString("current_record", null)?.let { PromotionRecordReader.read(JSONObject(it)) }
        } catch (e: Exception) {
            null
        }
        // The timestamps are left out of the comparison. takeIf returns null when every compared
        // field matches, so the bucket suffix alone can make a record count as changed.
        val changedRecord = PromotionRecord(
            profile.profileId,
            profile.languageCode,
            title,
            diagnosticText,
            isLastDay,
            url,
            receivedAt,
            0L,
        )
            .takeIf { changed ->
                previous == null ||
                    previous.profileId != changed.profileId ||
                    previous.languageCode != changed.languageCode ||
                    previous.title != changed.title ||
                    previous.text != changed.text ||
                    previous.isLastDay != changed.isLastDay ||
                    previous.url != changed.url
            }
            ?.also {
                // Stores the new record with notifiedAtMillis 0 and clears open_requested. apply()
                // updates the in-memory preferences at once, which is what lets the read further
                // down see this record.
                store.edit()
                    .putString(
                        "current_record",
                        JSONObject()
                            .put("profileId", profile.profileId)
                            .put("languageCode", profile.languageCode)
                            .put("title", title)
                            .put("text", diagnosticText)
                            .put("isLastDay", isLastDay)
                            .put("url", url)
                            .put("receivedAtMillis", receivedAt)
                            .put("notifiedAtMillis", 0L)
                            .toString(),
                    )
                    .putBoolean("open_requested", false)
                    .apply()
            }

        if (changedRecord == null) {
            Log.i(
                "OGApp",
                "[promotion-notification] Diagnostic promotion unchanged | profile=${profile.profileId} lang=${profile.languageCode}",
            )
            return Result.success()
        }

        val notificationTitle = changedRecord.title
        val baseText = changedRecord.text.trim()
        val normalizedPostfixPortion = profile.body.trim()
        // Because diagnosticText ends in "]", the base text ends with a closing bracket and gets a
        // period. For example, "Sale [2]" on a last day with body "Ends tonight" becomes "Sale
        // [2].\nEnds tonight!".
        val notificationText = buildString {
            if (baseText.isNotEmpty()) {
                append(baseText)
                if (baseText.last() !in charArrayOf('.', '!', '?', '\u2026')) {
                    append('.')
                }
            }
            if (changedRecord.isLastDay && normalizedPostfixPortion.isNotEmpty()) {
                if (baseText.isNotEmpty()) {
                    append('\n')
                }
                append(normalizedPostfixPortion)
                if (!normalizedPostfixPortion.endsWith("!")) {
                    append('!')
                }
            }
        }

        // If no NotificationManager is returned, nothing is posted, but the notification time
        // below is still recorded.
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager != null) {
            // The channel is created before posting, because from Android O a notification without
            // a channel is not shown.
            LocalNotifications.createChannel(manager)

            // getLaunchIntentForPackage returns null when the app has no launcher activity. In
            // that case the notification has no tap action.
            val launchIntent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    action = NotificationAlarmReceiver.ACTION_PROMOTION_OPEN
                }
            val openPending = launchIntent?.let {
                // Request code 41_005 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and
                // refreshes its intent on each run. FLAG_IMMUTABLE satisfies the mutability flag
                // required from API 31.
                PendingIntent.getActivity(
                    context,
                    41_005,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }

            // Below O the plain Builder constructor is used, because channels do not exist there.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationBuilderHelper.createBuilder(context)
            } else {
                Notification.Builder(context)
            }

            builder
                .setSmallIcon(LocalNotifications.smallIcon(context, profile.iconRes))
                .setColor(Color.parseColor(profile.colorHex))
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setCategory(Notification.CATEGORY_PROMO)
                .setVisibility(Notification.VISIBILITY_PUBLIC)

            // Before O, sound, vibration and importance come from the builder. From O onward the
            // channel controls them, so only the badge is set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(Notification.PRIORITY_HIGH)
                builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            } else {
                NotificationBuilderHelper.applyBadgeIcon(builder).setNumber(1)
            }

            LocalNotifications.applyBigTextStyle(builder, context, profile, notificationText, notificationTitle)

            if (openPending != null) {
                builder.setContentIntent(openPending)
            }

            // The fixed ID 41_002 means each new promotion replaces the one already shown instead
            // of stacking.
            manager.notify(
                41_002,
                builder.build(),
            )
        }

        // Reads back the record written above and rewrites it unchanged except for
        // notifiedAtMillis. If that read fails, the stored value stays 0.
        val notifiedAt = System.currentTimeMillis()
        val stored = try {
            store.getString("current_record", null)?.let { PromotionRecordReader.read(JSONObject(it)) }
        } catch (e: Exception) {
            null
        }
        if (stored != null) {
            store.edit()
                .putString(
                    "current_record",
                    JSONObject()
                        .put("profileId", stored.profileId)
                        .put("languageCode", stored.languageCode)
                        .put("title", stored.title)
                        .put("text", stored.text)
                        .put("isLastDay", stored.isLastDay)
                        .put("url", stored.url)
                        .put("receivedAtMillis", stored.receivedAtMillis)
                        .put("notifiedAtMillis", notifiedAt)
                        .toString(),
                )
                .apply()
        }

        // hasUrl and lastDay describe the record that was just shown.
        Log.i(
            "OGApp",
            "[promotion-notification] Displayed changed diagnostic promotion | profile=${profile.profileId} lang=${profile.languageCode} hasUrl=${changedRecord.url.isNotBlank()} lastDay=${changedRecord.isLastDay}",
        )

        return Result.success()
    }
}
